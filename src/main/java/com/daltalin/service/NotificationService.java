/*
 * Runs a background timer that posts a notification, once a day by default, when the app is not
 * running and a user id is known. onCreate and onStartCommand both call checkTimer, which reads
 * the account file and schedules NotifyTask only once. The timer thread then calls
 * sendNotification. The text comes from a server reply; failing that, from properties plus the
 * task file written by SaveTaskInfo, or else from built-in text. Tapping the notification opens
 * the app's launch activity.
 */
package com.daltalin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.daltalin.context.ConfigContext;
import com.daltalin.utils.FileService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NotificationService extends Service
{
	public static final String TAG =  NotificationService.class.getName();
	
	/**
	 * Stays null until checkTimer schedules the task, and checkTimer uses it as its guard.
	 */
	private Timer timer;
	private TimerTask task;
	private FileService fileService;
	/**
	 * Stays 0 until checkTimer parses the account file. sendNotification posts nothing while it is
	 * 0.
	 */
	private int userId = 0;
	private String version = "";

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Properties must be loaded before checkTimer, because checkTimer reads hours, minutes and
        // delay from them.
        ConfigContext.initProperty(getBaseContext());
        checkTimer();
        Log.d(TAG, "================================ Create NotificationService~");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Repeated start requests land here. checkTimer schedules only while timer is null, so
    	// they never add a second schedule.
    	checkTimer();
    	return super.onStartCommand(intent, flags, startId);
    }
    
	public int getRandom(int min, int max)
	{
		// The result ranges from min up to, but not including, max. For example, getRandom(0, 20)
		// gives 0 to 19.
		return (int) (Math.random() * (max-min) + min);
	}
    
	public void sendNotification()
	{
		boolean appIsRunning = ConfigContext.checkAppIsRuning(getBaseContext(), getBaseContext().getPackageName());
		
		Log.d(TAG, "================================ sendNotification, checkAppIsRuning:" + appIsRunning + ",userId:" + userId);

		// Nothing is posted while the app is running or before a user id has been read.
		if(appIsRunning == false && userId != 0)
		{
			int color = 0x00FFFFFF;
			String ticket;
			String title;
			String msg;

			String type = "0";
			String name = "";
			String dataContent = "";
			
			// get server data
			if(isNetworkConnected(getBaseContext()))
			{
				try
				{
					ApplicationInfo appInfo = getBaseContext().getPackageManager().getApplicationInfo(getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
					// The channelId meta-data is sent as qh. If the meta-data bundle is missing,
					// this throws and leaves dataContent empty, so local text is used.
					int qh = appInfo.metaData.getInt("channelId");
					
					dataContent = getServerData(qh);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				Log.d(TAG, "================================ get server data:" + dataContent);
			}
			
			String[] serverData = dataContent.split("\\|");
			// A reply is used only if it has at least three '|' fields: ticker, title and message.
			// For example, "t|T|m" qualifies but "t|T" does not.
			if(dataContent.length() > 0 && serverData.length >= 3)
			{
				ticket = serverData[0];
				title = serverData[1];
				msg = serverData[2];	
			}
			else
			{
				if(ConfigContext.properties == null)
				{
					ticket = "首领大人,您的部落有新的消息.";
					title = "部落联盟";
					msg = "首领大人，村里的姑娘都闹着要上战场了。";
					Log.d(TAG, "================================ ConfigContext.properties:" + ConfigContext.properties);
				}
				else
				{
					try
					{
						String filePath = "task_" + userId + ".txt";
						// Task fields used here are 0 type, 1 expiry in milliseconds, and 2 name.
						String content = fileService.readDataFile(filePath);
						String[] list = content.split("\\|");
						String result = "";
						long timeStamp = new Date().getTime();
						
						Log.d(TAG, "================================ NotificationService, read list:" + list.length + " content:" + content);
						for(int i = 0; i < list.length; i++)
						{
							Log.d(TAG, "================================ NotificationService, taskItem:" + list[i]);
							
							if(list[i].length() == 0)
							{
								continue ;
							}
							
							String[] data = list[i].split(";");
							// Records with fewer than three fields or an empty expiry are skipped
							// and are not written back.
							if(data.length == 0 || data.length < 3 || data[1].length() == 0)
							{
								continue;
							}

							// Expired records are consumed. The last expired one in file order
							// supplies type and name, and all expired ones are left out of the
							// rewritten file. Unexpired records are kept with a '|' prefix.
							if(timeStamp > (new Long(data[1])) )
							{
								type = data[0];
								name = data[2];
							}
							else
							{
								result += "|" + list[i];
							}
						}
						
						Log.d(TAG, "================================ NotificationService, save last task:" + result + ", " + timeStamp);
						fileService.writeDataFile(filePath, result.getBytes(), Context.MODE_WORLD_WRITEABLE);
					}
					catch(Exception e)
					{
						e.printStackTrace();	
						// An error, such as a non-numeric expiry, ends this run without posting a
						// notification.
						return ;
					}
					
					Log.d(TAG, "================================ NotificationService, selected type:" + type);
					ticket =  ConfigContext.getProperty("ticket");
					title = ConfigContext.getProperty("title");
					// With no expired task, type stays "0" and name stays empty, so msg_0 is
					// shown. Every "0" character in the message is replaced by the name.
					msg = ConfigContext.getProperty("msg_" + type);
					msg = msg.replace("0", name);
				}
			}

			
			// Without a launch intent, nothing is posted.
			Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			if(intent != null)
			{
				
				// Looks up a drawable named "icon" in this package. getIdentifier returns 0 if
				// there is none.
				int icon = this.getBaseContext().getResources().getIdentifier("icon", "drawable", this.getBaseContext().getPackageName());
				Notification notifI = new Notification(icon, ticket, System.currentTimeMillis());
								
				// NEW_TASK is required to start an activity from a service context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
				// its contents each time.
				PendingIntent i = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
				// The LED blinks 300 ms on and 1000 ms off.
				notifI.ledARGB = color;
				notifI.ledOnMS = 300;
				notifI.ledOffMS = 1000;
				notifI.flags |= Notification.FLAG_SHOW_LIGHTS;
				notifI.flags |= Notification.FLAG_AUTO_CANCEL;
						
				notifI.defaults |= Notification.DEFAULT_SOUND;
				notifI.setLatestEventInfo(getBaseContext(), title, msg, i);
				NotificationManager nm = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
				// A fixed id makes each notification replace the previous one.
				int notificationId = 0;
				nm.notify(notificationId, notifI);
			}
		}
	}
	
	/**
	 * Returns the whole reply body with its line breaks removed. After a failure it returns
	 * whatever was read so far, often an empty string.
	 */
	public String getServerData(int qh)
	{
		String str = "";
		
		try
		{
			URI uri;
			
			if(ConfigContext.properties != null)
			{
				String urlPrefix = ConfigContext.getProperty("serverURI");
				// userId, version, a fixed cmd=1 and the channel id are sent as query parameters.
				// The values are appended without URL encoding.
				uri = new URI(urlPrefix + "/?userId=" + userId + "&version=" + version + "&cmd=1&qh=" + qh);
			}
			else
			{
				// This built-in server is used when properties are not loaded.
				uri = new URI("http://notify.example:37810/?userId=" + userId + "&version=" + version + "&cmd=1&qh=" + qh);	
			}

			HttpGet request = new HttpGet(uri); 
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
            HttpEntity httpEntity = httpResponse.getEntity();   
            InputStream inputStream = httpEntity.getContent(); 
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));   
            String content = "";
            while ((content = reader.readLine()) != null) 
            {   
            	str += content;
            }   
            reader.close();
            // Shutting down the connection manager releases the connection. This step is skipped
            // if an earlier step throws.
            httpClient.getConnectionManager().shutdown();
            	
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
		
		return str;
	}
	
    public boolean isNetworkConnected(Context context) 
    {  
        // Returns false for a null context or when no network is active.
        if (context != null)
        {  
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
            if (mNetworkInfo != null)
            {  
                return mNetworkInfo.isAvailable();  
            }  
        }  
        return false;  
    }
    
    
    private void checkTimer()
    {
        if(timer == null)
        {
        	try
			{
				fileService = new FileService(getBaseContext());
				// The expected content is "<userId>|<version>"; for example, "42|v2" gives userId
				// 42 and version "v2". With no '|', substring throws and userId stays 0, so the
				// timer still runs but posts nothing.
				String userAccout = fileService.readDataFile("userAccout.txt");
				int index = userAccout.indexOf("|");
				this.userId = new Integer(userAccout.substring(0, index));
				this.version = userAccout.substring(index + 1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Log.d(TAG, "================================ onStartCommand, userId:" + this.userId + ", version:" + this.version);
			timer = new Timer();
			task = new NotifyTask(this);
            
            Date date1 = new Date();
            Date date2 = new Date();
            // The default period is one day in milliseconds; the delay property replaces it.
            long delay = 24 * 3600 * 1000;
            
            if (ConfigContext.properties != null)
            {
            	// The target time is today at the configured hour, at the configured minute plus
            	// up to 19 random minutes, keeping the current seconds. Date rolls minutes above
            	// 59 into the next hour.
            	date2.setHours(new Integer(ConfigContext.getProperty("hours")));
            	date2.setMinutes(new Integer(ConfigContext.getProperty("minutes")) + getRandom(0, 20));
            	delay = new Long(ConfigContext.getProperty("delay"));
            }
            else
            {
	            date2.setHours(20);
	            date2.setMinutes(getRandom(0, 20));
            }
            
            // If today's target has already passed, one period is added. For example, at 21:00
            // with a 20:05 target and a one-day period, firstDelay is -55 minutes plus 24 hours,
            // which is 23 h 05 min.
            long firstDelay = date2.getTime() - date1.getTime();
            if(firstDelay < 0)
            {
            	firstDelay += delay;
            }
            
            // Fixed-rate scheduling keeps each later run one period after the previous scheduled
            // time.
            timer.scheduleAtFixedRate(task, firstDelay, delay);
            Log.d(TAG, "================================ next tips time:" + firstDelay + ", delay:" + delay);
        }
        
    }
    
	@Override
	public void onDestroy()
	{
		// Cancelling the timer stops further runs; a sendNotification call already in progress
		// still finishes.
		timer.cancel();
		stopSelf(); 
		super.onDestroy();
	}

	@Override
	public void unbindService(ServiceConnection conn)
	{
		super.unbindService(conn);
	}
	
	class NotifyTask extends TimerTask
	{
		/**
		 * Holds the outer service so the timer thread can call sendNotification on it.
		 */
		private NotificationService service;
		
		public NotifyTask(NotificationService notificationService)
		{
			this.service = notificationService;
		}

		@Override
		public void run()
		{
			// Runs on the Timer's background thread, not on the main thread.
			this.service.sendNotification();	
		}
	}

}
