/*
 * Merges new task records from args[1] into the file task_<id>.txt, where the id comes from
 * args[0]. It then drops records that are flagged for removal or have expired, and writes the rest
 * back. Records are separated by '|' and fields by ';'. Field 1 is an expiry time in epoch
 * milliseconds, field 4 is the removal flag, and fields 0 and 3 together form the record key.
 */
package com.daltalin.funs;

import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.daltalin.utils.FileService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SaveTaskInfo implements FREFunction
{
	
	
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FileService fileService = new FileService(context.getActivity());
		String content;
		
		try
		{
			content = args[1].getAsString();
			String filePath = "task_" + args[0].getAsInt() + ".txt";
			// Stored records come first and new ones after them, so a new record with the same key
			// replaces the stored one in the map.
			content = fileService.readDataFile(filePath) + content;
			
			String[] list = content.split("\\|");
			Map<String, String> map = new HashMap<String, String>();
			Log.d(SaveTaskInfo.class.getName(), "================================ SaveTaskInfo, read list:" + list.length + " content:" + content);
			content = "";
			
			for(int i = 0; i < list.length; i++)
			{
				Log.d(SaveTaskInfo.class.getName(), "================================ SaveTaskInfo, taskItem:" + list[i]);
				if(list[i].length() == 0)
				{
					continue ;
				}
				
				String[] data = list[i].split(";");
				String taskId = data[0] + "_" + data[3];
				String isRemove = data[4];
				long timeStamp = new Date().getTime();
				// A "true" flag or a past expiry also deletes any earlier record with the same
				// key. So a later "true" record cancels an earlier entry for that key.
				if(isRemove.equals("true") || timeStamp > (new Long(data[1])) )
				{
					if (map.containsKey(taskId))
					{
						map.remove(taskId);	
					}
					continue;
				}
				
				map.put(taskId, list[i]);	
			}
			
			for(String key : map.keySet())
			{
				// Every record gets a leading '|'. HashMap iteration leaves the output order
				// unspecified.
				content += "|" + map.get(key);
			}
			
			Log.d(SaveTaskInfo.class.getName(), "================================ SaveTaskInfo, taskContent:" + content);
			fileService.writeDataFile(filePath, content.getBytes("UTF-8"), Context.MODE_WORLD_WRITEABLE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		return null;
	}

}
