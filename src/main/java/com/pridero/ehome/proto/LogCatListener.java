/*
 * Copies logcat lines carrying the tag used by Log into a timestamped text file under ihome/Debug
 * on external storage. startThread runs one background thread for this. The thread sets stop to
 * false only once storage is present, and it ends when it sees setStop(true) after the next line
 * arrives, or when the logcat stream closes. getFileName returns the relative path once the file
 * exists.
 */
package com.pridero.ehome.proto;

import android.content.Context;

import com.pridero.ehome.AlertToast;
import com.pridero.ehome.FileHelper;
import com.pridero.ehome.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogCatListener 
{
	/**
	 * Starts true and is cleared only by the running thread, so getStop reports true until copying
	 * has begun.
	 */
	private volatile boolean stop=true;
	private ListenerThread Listener;
	private Context context;
	private String FileName;
	private static LogCatListener _instance;
	
	public LogCatListener(Context c)
	{
		this.context=c;
		if(Listener!=null)
		{
			this.stop=true;
			try 
			{
				Listener.join();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		Listener= new ListenerThread();
	}
	
	/**
	 * A Thread starts only once, so a second call on the same instance throws
	 * IllegalThreadStateException.
	 */
	public void startThread()
	{
		if(Listener!=null)
			Listener.start();
	}
	
	/**
	 * The context from the first call is kept for all later callers.
	 */
	public static LogCatListener getInstance(Context c)
	{
		if(_instance==null)
			_instance=new LogCatListener(c);
		return _instance;
	}
	
	public void setStop(boolean s)
	{
		this.stop=s;
	}

	public boolean getStop()
	{
		return stop;
	}
	
	public String getFileName()
	{
		return FileName;
	}
	
	private class ListenerThread extends Thread
	{
		
		@Override
		public void run()
		{
			
			FileHelper fileHelper = new FileHelper(context);
			if(!fileHelper.hasSD())
				AlertToast.showAlert(context, context.getString(R.string.SD_no));
			else
			{
				stop = false;
				System.out.println("start LogCat Listener");
				Log.d("start LogCat Listener");
				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				String fName=df.format(new Date())+".txt";
				String path = "ihome/Debug";
				fileHelper.createSDDir(path);
				path=path+"/"+fName;
				
				FileOutputStream outStream = null;
				Process mLogcatProc = null;
				try {
					File logfile = fileHelper.createSDFile(path);
					FileName=path;
					outStream = new FileOutputStream(logfile);
					mLogcatProc = Runtime.getRuntime().exec(new String[] {"logcat", "-s", "i+Home"});
					BufferedReader reader = new BufferedReader(new InputStreamReader( mLogcatProc.getInputStream()));
					String line;
					// stop is checked only after readLine returns, so a stop request takes effect
					// when the next line is logged.
					while ((line = reader.readLine()) != null && !stop ) 
					{
				        line=line+"\n";
				        outStream.write(line.getBytes());
				        System.out.println(line);
				        outStream.flush();
					}
					outStream.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					// Destroying the logcat child keeps it from running on after the thread ends.
					if(mLogcatProc!=null)
						mLogcatProc.destroy();
					if(outStream!=null)
					{
						try
						{
							outStream.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			
				

				Log.d("stop LogCat Listener");
			}
		}
		
	}
	
	
}
