/*
 * Loads a table of byte packets from the evoice.raw asset into a shared static list and hands them
 * out by index, with every access synchronized on that list.
 */
package com.norvivex.flex.service.audio;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EncriptedVoice
{
	public static ArrayList<byte[]> ENC = new ArrayList<byte[]>(250);

	public static void readAssets(Context context)
	{
		synchronized (ENC)
		{
			ENC.clear();
			
			InputStream in = null;
			
			try
			{
				in = context.getAssets().open("evoice.raw");
				int len;
				// Each record is a length byte followed by that many bytes; end of stream or a
				// zero length byte ends reading.
				while ((len = in.read()) > 0)
				{
					len &= 0xFF;
					
					int rd = 0;
					byte[] pkt = new byte[len];
					
					while (len - rd > 0)
					{
						rd += in.read(pkt, rd, len - rd);
					}
					
					ENC.add(pkt);
				}
			}
			catch (IOException e)
			{
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
	}
	
	public static byte[] getEncPacket(int n)
	{
		synchronized (ENC)
		{
			int size = ENC.size();
			if (size > 0)
			{
				// The index wraps around, so with 250 packets n = 260 returns packet 10.
				int i = n % size;
				
				return ENC.get(i); 
			}
		}
		
		return null;
	}
}
