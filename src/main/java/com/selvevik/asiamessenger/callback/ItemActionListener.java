/*
 * Callback contract receiving an action name, a key and a request id.
 */
package com.selvevik.asiamessenger.callback;

public interface ItemActionListener {

    void onAction(String action,String key,int requestId);
}
