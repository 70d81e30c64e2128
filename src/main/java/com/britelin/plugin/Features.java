package com.britelin.plugin;

import java.util.StringTokenizer;

/** 
 * Facade to a list of features used by a component to decide if it can 
 * be applied in a particular context. 
 */
public final class Features {

    final String[] features;
    
    /** Empty Feature List */
    final static Features EMPTY = new Features();
    
    Features() {
        features = new String[0];
    }
    
    public Features(String flist) {
        // Splits on single spaces only; runs of spaces yield no empty tokens.
        StringTokenizer st = new StringTokenizer(flist, " ");
        int n = st.countTokens();
        features = new String[n];
        for (int i=0; i<n; i++) {
            features[i] = st.nextToken().intern();
        }
    }
    
    public Features(String[] flist) {
        int n = flist.length;
        features = new String[n];
        for (int i=0; i<n; i++) {
            features[i] = flist[i].intern();
        }
    }
    
    /** 
     * Check if a given features list is contained in this one.
     */
    public boolean containsAll(Features flist) {
        String[] f1 = features;
        String[] f2 = flist.features;
        outer: for (int i=0; i<f2.length; i++) {
            for (int j=0; j<f1.length; j++) {
                if (f1[j] == f2[i]) continue outer;
            }
            return false;
        }
        return true;
    }
}
