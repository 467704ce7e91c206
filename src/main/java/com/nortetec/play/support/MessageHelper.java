/*
 * Wraps Handler calls so that each send or remove does nothing when the handler is null. This lets
 * callers use them after a handler has been cleared.
 */
package com.nortetec.play.support;

import android.os.Handler;
import android.os.Message;

public class MessageHelper {
	/**
	 * Without a handler, a fresh Message with the same what, arg1 and arg2 is returned. It has no
	 * target, so it is delivered only if later sent through a handler.
	 */
	public static Message obtainMessage(Handler handler, int what, int arg1,
			int arg2) {
		if (handler != null) {
			return handler.obtainMessage(what, arg1, arg2);
		} else {
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			return msg;
		}
	}

	public static void removeMessages(Handler handler, int what) {
		if (handler != null) {
			handler.removeMessages(what);
		}
	}

	public static void sendEmptyMessageDelayed(Handler handler, int what,
			long delayMillis) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(what, delayMillis);
		}
	}

	public static void sendMessageDelayed(Handler handler, Message msg,
			long delayMillis) {
		if (handler != null) {
			handler.sendMessageDelayed(msg, delayMillis);
		}
	}

	/**
	 * A null token removes every pending callback and message on the handler.
	 */
	public static void removeCallbacksAndMessages(Handler handler, Object token) {
		if (handler != null) {
			handler.removeCallbacksAndMessages(token);
		}
	}

	public static void sendEmptyMessage(Handler handler, int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
