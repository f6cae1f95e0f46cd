/*
 * Writes log messages to Android logcat under one tag at five levels. It also mirrors each
 * message, without its throwable, over TCP to a console named in another package's shared
 * preferences. The mirroring happens only when that package's signature matches this app's and its
 * settings mark the console as active. Level codes "0" to "4" run from verbose to error.
 */
package com.peltevel.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.peltevel.android.model.OISmodel;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class OISlog {
	/**
	 * Setting this to false turns off console mirroring; logcat output is unaffected.
	 */
	private static final boolean debug = true;
	
	public static void v(String message) {
		Log.v("OIS Android", message);
		send2Console("0" /* verbose */, message);
	}



	public static void v(String message, Throwable throwAble) {
		Log.v("OIS Android", message, throwAble);
		send2Console("0" /* verbose */, message);
	}

	public static void d(String message) {
		Log.d("OIS Android", message);
		send2Console("1" /* debug */, message);
	}

	public static void d(String message, Throwable throwAble) {
		Log.d("OIS Android", message, throwAble);
		send2Console("1" /* debug */, message);
	}

	public static void i(String message) {
		Log.i("OIS Android", message);
		send2Console("2" /* info */, message);
	}

	public static void i(String message, Throwable throwAble) {
		Log.i("OIS Android", message, throwAble);
		send2Console("2" /* info */, message);
	}

	public static void w(String message) {
		Log.w("OIS Android", message);
		send2Console("3" /* warn */, message);
	}

	public static void w(String message, Throwable throwAble) {
		Log.w("OIS Android", message, throwAble);
		send2Console("3" /* warn */, message);
	}

	public static void e(String message) {
		Log.e("OIS Android", message);
		send2Console("4" /* error */, message);
	}

	public static void e(String message, Throwable throwAble) {
		Log.e("OIS Android", message, throwAble);
		send2Console("4" /* error */, message);
	}
	
	
	
	
	//
	// SDKdebug sender
	//
	
	private static String format4Console(String level, String message) {
		// "hh" is a 12-hour clock with no AM/PM marker. A warning line looks like
		// "3\t09:15:02.123\tmessage\r\n".
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss.SSS");
		String stamp = sdf.format(new Date());
		
        return level+"\t"+stamp+"\t"+message + "\r\n";
	}
	
	
	@SuppressLint("WorldReadableFiles")
	private static void send2Console(String level, String message) {
		 Context SDKdebugContext = null;
		 try {
			 // Mirroring is skipped unless the two signatures match. If the package is not
			 // installed, the exception leaves the context null, so nothing is sent.
			 if (!debug || OISmodel.getContext().getPackageManager().checkSignatures(OISmodel.getContext().getPackageName(), "de.burgeins.sdkdebug") != PackageManager.SIGNATURE_MATCH)
				 return;
			 SDKdebugContext = OISmodel.getContext().createPackageContext("de.burgeins.sdkdebug", Context.CONTEXT_IGNORE_SECURITY);
		 } catch (PackageManager.NameNotFoundException e) {
		 }
		 
		 if (SDKdebugContext != null) {
			 // Logging goes on only if "active" is true and "console" has a ':' after index 0,
			 // e.g. "myhost:5000".
			 SharedPreferences SDKdebug = SDKdebugContext.getSharedPreferences("SDKdebugSettings", Context.MODE_WORLD_READABLE);
			 boolean active = SDKdebug.getBoolean("active", false);
			 String console = SDKdebug.getString("console", "");
			 
			 if (active == true && console.indexOf(":") > 0) {

				 Socket socket = null;
				 DataOutputStream dos = null;

				 try {
					 String host = console.split(":")[0];
					 // The port is the text after the first ':'. A bad port throws, and the empty
					 // catch swallows it.
					 int port = Integer.parseInt(console.split(":")[1]);
					 socket = new Socket();
					 // connect with 100 ms timeout
					 socket.connect(new InetSocketAddress(host, port), 100);

					 dos = new DataOutputStream(socket.getOutputStream());
					 // writeUTF sends a two-byte length, then the text in modified UTF-8.
					 dos.writeUTF(format4Console(level, message));

				 } catch (Exception e) {

				 } finally { // close all
					 // Closing errors are ignored, so a failed console never disturbs the caller.
					 if (socket != null)
						 try {
							 socket.close();
						 } catch (Exception e) {}

					 if (dos != null)
						 try {
							 dos.close();
						 } catch (Exception e) {}
				 }
			 }
		 }
	}

}
