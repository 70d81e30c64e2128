/*
 * Checked exception thrown by SerializerFactory; it can carry an underlying exception, whose text
 * getMessage adds after the message in parentheses.
 */
package com.britelin.jaxp;

public class SerializerException extends Exception {

Exception cause;

  public SerializerException ( String message  ){
    super(message);
  }
  
  public SerializerException ( String message, Exception cause  ){
    super(message);
    this.cause = cause;
  }

  public Exception getException (){
    return cause;
  }
  
  public String getMessage (){
    return ( cause == null ?
                    super.getMessage() :
                    super.getMessage() + " (" + cause + ")" );
  }    
  
}
