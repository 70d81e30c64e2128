package com.britelin.license;

/** This class is used to check for library expiry
 */
class ExpiryCheckThread extends Thread {

    private final LicenseClassLoader owner;

    ExpiryCheckThread (LicenseClassLoader owner) {
        this.owner = owner;
    }

    /** Waits 1 hour (3600000 ms), then checks the expiry date again.
    */
    public void run() {
        try {
            // Interruption only shortens the wait. scheduleExpiryCheck may start another such
            // thread, so the check repeats hourly until expiry.
            sleep(3600000L);
	    }
	    catch (Exception ignorable) {}
        owner.scheduleExpiryCheck();
    }

}
