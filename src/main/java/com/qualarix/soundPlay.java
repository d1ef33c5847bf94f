/*
 * Runs as an endless loop on its own thread, playing the received voice chunks queued in
 * __soundlist, and on each pass starts or stops recording to follow SpeekIconHelper.__down.
 */
package com.qualarix;

import com.android.sound.SoundPlayer;
import com.android.sound.SoundRecord;

import java.util.ArrayList;

/**
 * 用于语音播放的类
 */
public class soundPlay implements Runnable {
	public static boolean __palywhenspeek=true;
	private SoundPlayer __soundPlay = new SoundPlayer();
	private SoundRecord __soundRecord = new SoundRecord();
    /**
     * 接收到的语音都放在这个队列里
     */
	public ArrayList<byte[]> __soundlist = new ArrayList<byte[]>();
	
	@Override
	public void run() {
		//执行播放
		while(true)
		{			
			//如果按下录音键则进行录音			
			if(SpeekIconHelper.__down)
				__soundRecord.Recorder();
			else
				__soundRecord.stopRecord();
			
			int len = __soundlist.size();
			if(len==0)
			{
				try {
					Thread.sleep(50);					
				} catch (InterruptedException e) {			
					e.printStackTrace();
				}
				continue;
			}
			// A backlog of more than 100 chunks is cut to the newest one: with 150 queued, 149 are
			// removed.
			if(len>100)
			{
				for(int i=1;i<len;i++)
					__soundlist.remove(0);			
			}			
			byte[] bysound = __soundlist.get(0);
			__soundlist.remove(0);
			
			// While the talk key is down and __palywhenspeek is set, each chunk is still taken
			// from the queue but not played, so it is dropped.
			boolean mustplay = true;
			if(SpeekIconHelper.__down && soundPlay.__palywhenspeek)
			{
				mustplay = false;
			}
			if(mustplay)
			__soundPlay.Play(bysound);
		}
	}

}
