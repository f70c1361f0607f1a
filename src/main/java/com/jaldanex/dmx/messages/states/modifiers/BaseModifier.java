/*
 * Holds one typed value with an optional listener. setValue pushes a value outward through
 * onSetValue, while updateData takes values coming in and notifies only on a change.
 */
package com.jaldanex.dmx.messages.states.modifiers;

import com.jaldanex.dmx.messages.DataListener;

public abstract class BaseModifier<T> {

	private T mData = null;
	private DataListener<T> mListener = null;

	public BaseModifier(T init) {
		mData = init;
	}

	protected boolean equalsData(T oldData, T newData) {
		return newData.equals(oldData);
	}

	public DataListener<T> getListener() {
		return mListener;
	}

	public T getValue() {
		return mData;
	}

	protected abstract void onSetValue(T data, Object sender);

	protected void onUpdateData(T data, Object sender) {
		if (mListener != null) {
			mListener.onChangeData(data, sender);
		}
	}

	public void setListener(final DataListener<T> listener) {
		mListener = listener;
		if (mData != null) {
			// A newly set listener gets the current value at once, with this modifier as sender.
			listener.onChangeData(mData, this);
		}
	}

	public void setValue(T data, Object sender) {
		mData = data;
		onSetValue(mData, sender);
	}

	public void updateData(T data, Object sender) {
		// Null or equal data notifies nobody, yet mData is replaced either way.
		if (data != null && (mData == null || equalsData(mData, data) == false)) {
			onUpdateData(data, sender);
		}
		mData = data;
	}
}
