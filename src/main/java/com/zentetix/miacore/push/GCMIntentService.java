package com.zentetix.miacore.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.gson.Gson;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.AppSettingsLoader;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.BaseAsyncTask;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.IPush;
import com.zentetix.miacore.core.PathManager;
import com.zentetix.miacore.core.SQLiteHelper;
import com.zentetix.miacore.core.SettingsTaskLoader;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.ApplicationUtils;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Main PUSH Receiver Class of this application.
 * Generates a notification or an achievement dialog using the GCM library.
 * Refuses to generate duplicate notifications.
 *
 */
public class GCMIntentService extends GCMBaseIntentService implements IPush, BaseAsyncTask.OnBaseAsyncTaskListener, SettingsTaskLoader.OnSettingsListener
{
	private SQLiteHelper mDatabaseHelper;
	private static Random random;
	private static Context context;
	private Intent lastNotification;
	private static int notificationIconRes = 0;
	
	public GCMIntentService ()
	{
		// The GCM sender id is read from resources while the object is being built. MIABundle must
		// already hold resources before the service is created.
		super(MIABundle.getInstance().getResources().getString(R.string.gcm_sender_id));

		// The static context is overwritten by each new instance. getIconRes and
		// generateNotification rely on it being set before they run.
		context = this;
		random = new Random();
		Logger.onChannel(Channel.DEBUG, "@ NEW GCMIntentService()");
	}
	
	/**
	 * METHOD INVOCATO QUANDO ANDROID INJECTA LA KEY DI PUSH RESTITUITA
	 * DAI SERVIZI GOOGLE DOPO LA REGISTRAZIONE AL SERVIZIO GCM
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) 
	{
		Logger.onChannel(Channel.DEBUG, "@ PUSH onRegistered : " + registrationId);
		
		//SALVA VALORE TOKEN ALL'INTERNO DELLE SHARED PREFERENCES
		AppPreference.getInstance(context).putString("dtoken", registrationId);
		
		//PROVVEDI A REGISTRARE TOKEN DI GCM SUL SERVER
		Utils.register(context, IPConstants.getKeySafely("userid"), registrationId);
	}

	/**
	 * METHOD INVOCATO QUANDO ANDROID INJECTA LA CHIAMATA DI "UNREGISTER" AL SERVIZIO GCM
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		Logger.onChannel(Channel.DEBUG, "@ PUSH onUnregistered : " + registrationId);
		
		//CHIAMA IL SERVER PER RIMUOVERE LA KEY RELATIVA A GCM
		Utils.unregister(context, registrationId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		Logger.onChannel(Channel.DEBUG, "@ PUSH onMessage : " + intent);
		
		// This flag is the stored "permission granted" preference. A
		// notification is prepared only when it is true. The key is built from the package name,
		// so each app keeps its own value.
		final boolean permissionGranted = AppPreference.getInstance(context).getBoolean("askUserforPermissionNotificationGranted" + ApplicationUtils.getPackageName(context));
		
		if (permissionGranted)
			prepareNotification(intent);
	}

	/**
	 *METODO CHE SI OCCUPERA' DI ESTRARRE I PARAMETRI DALL'INTENT E PROVVEDERE
	 *ALLA CREAZIONE DELLA NOTIFICA OPPURE DEL DIALOG
	 *A SECONDA DEI PARAMETRI RICEVUTI
	 */
	private void prepareNotification(Intent intent) 
	{
		Logger.onChannel(Channel.DEBUG, "@ PUSH prepareNotification");
		
		String message = "";

		//CHECK PRESENZA INTENT CORRETTAMENTE POPOLATO
		if (intent == null) {
			try {
				throw new Exception("@ Intent null in prepareNotification");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			
			HashMapUtils.printObjectMap(Utils.getBundleValues(intent));
			
			//ESTRAGGO IL MESSAGGIO 
			if (Utils.hasBundleValue(intent, "alert"))
				message = Utils.getBundleValue(intent, "alert").toString();
			else
				message = "";

			Logger.onChannel(Channel.DEBUG, "@ PUSH MESSAGE RECEIVED : " + message);

			//ESTRAGGO I BUNDLES RELATIVI
			final HashMap<String, Object> params = Utils.getBundleValues(intent) ;

			//ESTRAGGO TUTTI I PARAMETERS POSSIBILI RELATIVI AL PUSH RICEVUTO
			for (Map.Entry<String, Object> et : params.entrySet())
				Logger.onChannel(Channel.DEBUG, "@ PUSH PARAMETER RECEIVED : {" + et.getKey() + "=" + et.getValue().toString()+ "}");

			//ESTRAGGO IL PARAMETRO "ARGS"
			String args = null;
			try {
				args = Utils.getBundleValue(intent, "args").toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A push whose "args" is not empty skips the duplicate check completely. Only pushes
			// without args go through PushHistory, which compares the collapse key, the ids, the
			// sender and the Google sent time and message id.
			if((args!=null && args.length()!=0) || (new PushHistory(context).isANewNotification(params.get("collapse_key"), params.get("i"), params.get("id"), params.get("from"), params.get("google.sent_time"), params.get("google.message_id")))){
				//@ THIS IS A PUSH NEW TO THE SYSTEM. PROCEED TO PUSH THROWING
				
				if (args != null && args.length() > 0) 
				{	
					//Prendiamo gli argomenti
					final Gson gson = new Gson();
					// Gson turns JSON numbers into Double when the target is a raw HashMap. So
					// "value" normally arrives as a Double and is written like "10.0"; the Integer
					// branch below almost never applies.
					final HashMap<String, Object> argsMap = gson.fromJson(args, HashMap.class);
					
					// When args has no entries, or its JSON turns out null, nothing is shown at
					// all. In that case neither the dialog nor the notification is produced.
					if(argsMap!=null && argsMap.size()>0){
						String value = "";
						String push_message = "";
						String ui_tmpl = "";
						String animation_tmpl = "";
						
						if(argsMap.get("message") instanceof String)
							push_message = (String)argsMap.get("message");
						
						if(argsMap.get("value") instanceof String)
							value = (String)argsMap.get("value");
						
						if(argsMap.get("value") instanceof Integer)
							value = String.valueOf(argsMap.get("value"));
						
						if(argsMap.get("value") instanceof Double)
							value = String.valueOf(argsMap.get("value"));
						
						if(argsMap.get("ui_tmpl") instanceof String)
							ui_tmpl = (String)argsMap.get("ui_tmpl");
						
						if(argsMap.get("animation_tmpl") instanceof String)
							animation_tmpl = (String)argsMap.get("animation_tmpl");
						
						// The dialog is called with points as a String that may be empty. The
						// animation template is only logged, not shown.
						generateAchivementDialog(push_message, ui_tmpl, value, animation_tmpl);
					}
				}
				else
				{
					//CHECK PRESENZA SETTINGS. SE MANCANO, QUESTO METODO VIENE RIESEGUITO IN ON SETTINGS LOADING COMPLETE
					boolean settingsLoaded = checkDb(context, intent);
					
					if (settingsLoaded)
						generateNotification(context, intent);
				}
			}else{
				Logger.onChannel(Channel.DEBUG, "@ THIS NOTIFICATION WILL BE THROWN INTO THE DEEP OBLIVION. THERE'S NO MERCY FOR DUPLICATE NOTIFICATIONS.");
			}
		}
	}

	/**
	 * Metodo che genera il dialog
	 * @param message Messaggio da mostrare all'utente
	 * @param template Nome del template del dialog da visualizzare
	 * @param points Stringa che rappresenta l'ammontare dei punti guadagnati
	 * @param animation_tmpl Nome del template dell'animazione (solo loggato)
	 */
	private void generateAchivementDialog(String message, String template, String points, String animation_tmpl) {
		Logger.onChannel(Channel.DEBUG, "@ PUSH generateAchivementDialog : " + message + ",\n" + template + ",\n" + points + ",\n" + animation_tmpl);
		//Chiamo il metodo del service passandogli gli argomenti ricevuti
		UIService.showActionDialog(null, message, points, null, template);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) 
	{
		Logger.onChannel(Channel.DEBUG, "@ PUSH onDeletedMessages : " + total);
	}

	@Override
	public void onError(Context context, String errorId) 
	{
		Logger.onChannel(Channel.DEBUG, "@ PUSH onError : " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		Logger.onChannel(Channel.DEBUG, "@ PUSH onRecoverableError : " + errorId);
		
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Metodo che si occuperà di generare la notifica
	 */
	private static void generateNotification(Context context, final Intent intent) 
	{
		Logger.onChannel(Channel.DEBUG, "@ PUSH generateNotification");
		
		String title = "";
		String message = "";
		String section = "";
		String section_uniqueid = "";
		String section_type = "";
		String sound = "";
		
		try {
			title = context.getResources().getString(R.string.app_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			message = Utils.getBundleValue(intent, "alert").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			section = Utils.getBundleValue(intent, "c").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			section_uniqueid = Utils.getBundleValue(intent, "id").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			section_type = Utils.getBundleValue(intent, "ctrl").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// When only "c" or only "ctrl" is present, the missing one is filled in from the other.
		// That way the splash activity always receives both values.
		if (section != null && !section.equalsIgnoreCase("") && (section_type == null || section_type.equalsIgnoreCase("")))
			section_type = ClassUtils.getSectionFromActivity(section);
		
		if (section_type != null && !section_type.equalsIgnoreCase("") && (section == null || section.equalsIgnoreCase("")))
			section = ClassUtils.getActivityFromSection(section_type);
		

		try {
			sound = Utils.getBundleValue(intent, "sound") != null ? Utils.getBundleValue(intent, "sound").toString() : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The file extension is dropped from the sound name so it can match a raw resource
			// name. For example, "ding.mp3" becomes "ding".
			String[] split = sound.split("\\.");
			if (split != null && split.length > 1)
				sound = split[0];
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (message == null || message.length() == 0)
			message = "";
		
		long when = System.currentTimeMillis();
		
		Logger.onChannel(Channel.DEBUG, "@ PUSH generateNotification ARG : title : " + title);
		Logger.onChannel(Channel.DEBUG, "@ PUSH generateNotification ARG : message : " + message);
		Logger.onChannel(Channel.DEBUG, "@ PUSH generateNotification ARG : section : " + section);
		Logger.onChannel(Channel.DEBUG, "@ PUSH generateNotification ARG : section_uniqueid : " + section_uniqueid);
		Logger.onChannel(Channel.DEBUG, "@ PUSH generateNotification ARG : section_type : " + section_type);
		Logger.onChannel(Channel.DEBUG, "@ PUSH generateNotification ARG : sound : " + sound);
		Logger.onChannel(Channel.DEBUG, "@ PUSH generateNotification ARG : when : " + when);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This object is posted only on API levels below 11. Newer levels build their own
		// notification with NotificationCompat.
		Notification notification = new Notification(getIconRes(), message, when);

		try {

			//AL TAP SU QUESTA NOTIFICA, RECUPERA QUI I VALORI:
			Intent notificationIntent = new Intent(context, AppSplashActivity.class);
			notificationIntent.putExtra("c", section);
			notificationIntent.putExtra("id", section_uniqueid);
			notificationIntent.putExtra("ctrl", section_type);
			
			// A random id gives each push its own notification slot and its own PendingIntent
			// request code. Because of this, FLAG_UPDATE_CURRENT never overwrites the extras of an
			// earlier push. Two equal random ids would replace each other.
			final int id = random.nextInt();
			
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
	
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			if (Utils.getAPILevel() < Build.VERSION_CODES.HONEYCOMB) {
				
				notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_SHOW_LIGHTS;
				
				// getIdentifier returns 0 when no raw resource has that name. In that case the
				// sound is left unset on this path.
				final int sound_res_id = context.getApplicationContext().getResources().getIdentifier(sound, "raw", context.getPackageName());
				
				if (sound_res_id != 0) {
					Uri soundUri = PathManager.getInstance(context).getRawUri(sound_res_id);
					notification.sound = soundUri;
				}
				notificationManager.notify(id, notification);
				
			} else {

				// These flags repeat the ones set above; contentIntent was already created from
				// this intent.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				Notification n;

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				n = builder
						.setContentIntent(contentIntent)
						.setSmallIcon(getIconRes())
						.setTicker(title)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(message)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.build();
				
				// After build(), sound and defaults are changed directly on the Notification
				// object, because the builder can no longer apply them.
				final int sound_res_id = context.getApplicationContext().getResources().getIdentifier(sound, "raw", context.getPackageName());
				
				if (sound_res_id != 0) {
					Uri soundUri = PathManager.getInstance(context).getRawUri(sound_res_id);
					n.sound = soundUri;
				} else {
					// the notification is already built, so the default sound goes on it directly
					n.defaults |= Notification.DEFAULT_SOUND;
				}
				
				notificationManager.notify(id, n);
	
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Metodo che avvia il caricamento dei settings (se necessario) e 
	 * ritorna true solo se i settings sono gia' disponibili
	 */
	private boolean checkDb(Context context, final Intent intent) {
		Logger.onChannel(Channel.DEBUG, "@ PUSH checkDb");
		
		// The method returns true only when the settings are already loaded at the moment of this
		// call. If it has just started loading them, it returns false.
		boolean settingsLoaded = false;
		
		//check risorse
		if (IPConstants.app_settings == null || IPConstants.app_settings.size() == 0) {
			//1. ASSEGNA ULTIMA NOTIFICA ALLA VARIABILE PRIVATA.
			lastNotification = intent;
			//2. CARICA DATABASE
			mDatabaseHelper = AppSettingsLoader.getAppLife(context);
			//start loading all the app settings
			new SettingsTaskLoader(this, this, this, null).run();
		}
		
		//CHECK DATABASE
		if (mDatabaseHelper == null)
			mDatabaseHelper = SQLiteHelper.getInstance(context);
		
		int db_version = Utils.getVersionCode(context);
		
		//CHECK SETTINGS CARICATI
		if (IPConstants.app_settings != null && IPConstants.app_settings.size() != 0) {
			//modifico la versione del database sulle shared preferences
			AppPreference.getInstance(context).putInt("dbversion", db_version);
			settingsLoaded = true;
		} else {
			try {
				throw new Exception("@ Settings null or empty");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return settingsLoaded;
	}
	
	/**
	 * Metodo che serve a restituire la risorsa dell'icona per la notifica
	 * @return Risorsa icona della notifica che poi verra' visualizzata
	 */
	private static int getIconRes() {
		Logger.onChannel(Channel.DEBUG, "@ PUSH getIconRes : " + notificationIconRes);
		
		// The icon id is looked up once and then cached in a static field. If no "ic_launcher"
		// drawable exists, it stays 0 and the lookup is repeated on every call.
		if (notificationIconRes == 0 && context != null) {
			//PROVIAMO A RECUPERARELO
			notificationIconRes = context.getApplicationContext().getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
			Logger.onChannel(Channel.DEBUG, "@ PUSH getIconRes FOUND IN RESOURCES: " + notificationIconRes);
		}
		
		return notificationIconRes;
	}
	
	@Override
	public void onPreExecute() {
		Logger.onChannel(Channel.DEBUG, "@ PUSH onPreExecute");
		//NOTHING TO DO
	}

	@Override
	public void onPostExecute() {
		Logger.onChannel(Channel.DEBUG, "@ PUSH onPostExecute");
		//NOTHING TO DO
	}

	@Override
	public void onSettingsLoadingComplete() {
		Logger.onChannel(Channel.DEBUG, "@ PUSH onSettingsLoadinComplete");
		//ESEGUO NUOVAMENTE PREPARE NOTIFICATION
		prepareNotification(lastNotification);
		
		lastNotification = null;
	}

	@Override
	public void onResourcesDescriptorLoaded() {
		Logger.onChannel(Channel.DEBUG, "@ PUSH onResourcesDescriptorLoaded");
		//NOTHING TO DO
	}

	@Override
	public void onError() {
		Logger.onChannel(Channel.DEBUG, "@ PUSH onError");
		//NOTHING TO DO
	}
}
