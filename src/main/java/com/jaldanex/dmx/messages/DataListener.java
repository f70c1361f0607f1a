/*
 * Generic callback that receives a changed value together with the object that caused the change.
 */
package com.jaldanex.dmx.messages;

public interface DataListener<T> {

    void onChangeData(T data, Object sender);

}
