package com.solvelin.appsupport.activity;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Per-activity state that survives recreation and restart: it is kept in the saved Bundle or in
 * the restart cache file, both through Java serialization.
 */
public class BaseActivityState implements Serializable {
	private static final long serialVersionUID = -6420436281170453297L;

	/** Last Configuration.orientation; 0 = unknown */
	public int screenOrientation;
	public boolean recreated;
	/** Request id → callback of startActivityForResult(Intent, StaticRequestCallback) */
	public final RequestCallbacks requestCallbacks = new RequestCallbacks();

	/**
	 * A SparseArray that is written and read with the state, so a callback still fires when the
	 * result reaches the recreated activity.
	 */
	public static class RequestCallbacks extends SparseArray<BaseActivity.StaticRequestCallback> implements Serializable {
		private static final long serialVersionUID = 5170527283245409371L;

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(size());
			for (int i = 0; i < size(); i++) {
				out.writeInt(keyAt(i));
				out.writeObject(valueAt(i));
			}
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			for (int n = in.readInt(); n > 0; n--)
				append(in.readInt(), (BaseActivity.StaticRequestCallback) in.readObject());
		}
	}
}
