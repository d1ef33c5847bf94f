/*
 * Collects received data blocks, either pieces of a remote screen image or pieces of a file, in
 * one list and turns them into output. Incoming packets are parsed into blocks, filtered for
 * staleness and duplicates, and appended. CalScreenBlocks keeps only the blocks of one file
 * number, joins the blocks of each screen tile in order and decodes them into bitmaps. SaveToFile
 * writes the held blocks to disk in sorted order. Both the screen and the file paths report
 * missing block numbers as a compact range string built by NumberListToStr, and the static fields
 * holding the last accepted screen file and try numbers are shared by every instance.
 */
package com.qualarix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class Fileblocks extends ArrayList<Fileblock> {
	private static final long serialVersionUID = 740798309294519679L;

	/**
	 * Orders by screen block number first, then by file block number, so the blocks of one tile
	 * sit together and in sequence; for example (screen 1, block 5) sorts before (screen 2, block
	 * 0). A null on either side compares as equal (0).
	 */
	static Comparator<Fileblock> comparator = new Comparator<Fileblock>() {
		@Override
		public int compare(Fileblock a, Fileblock b) {
			int ret = 0;
			if (a != null && b != null) {
				if (a.__screenblockno != b.__screenblockno) {
					ret = a.__screenblockno - b.__screenblockno;
				} else {
					ret = a.__fileblockno - b.__fileblockno;
				}
			}
			return ret;
		}
	};

	/*******************************************************************************
	 * 接收远程的全部块
	 ******************************************************************************/
	public static Fileblocks __recivefileblocks = new Fileblocks();

	/*******************************************************************************
	 * 接收文件的保存目录
	 ******************************************************************************/
	static final String DOWNDIR = "/sdcard/PCmoblieDown";

	/*******************************************************************************
	 * 私有成员
	 ******************************************************************************/
	static int __revscreenfileno = -1;
	/**
	 * Together with the file number above, this is the last accepted screen try number; both start
	 * at -1, so the first parsed screen block with non-negative numbers passes the ordering check
	 * in AddSvrScreenBits.
	 */
	static int __revscreensendtryno = -1;

	/*******************************************************************************
	 * 最后接收的时间戳(毫秒)
	 ******************************************************************************/
	static long __revlasttime = System.currentTimeMillis();

	/*******************************************************************************
	 * 是否正在保存文件
	 ******************************************************************************/
	boolean __busy4savefile = false;
	/**
	 * Holds the writetm of the last SaveToFile call that got past the busy check; a repeat with an
	 * equal value returns false without writing, and because this starts as null, a first call
	 * with a null writetm is refused too.
	 */
	String __lastwritetm = null;
	/**
	 * Kept open between SaveToFile calls so later chunks append; it is closed on the last block,
	 * on an IOException, or when a new first block arrives.
	 */
	FileOutputStream __downstream = null;

	/*******************************************************************************
	 * 关闭下载时产生的流
	 ******************************************************************************/
	public synchronized void CloseDownloadStream() {
		if (__downstream != null) {
			try {
				__downstream.close();
			} catch (IOException e) {
				Glob.WriteLog("savefile", e.toString());
			}
			// Cleared even when close throws, so the next SaveToFile opens a fresh stream.
			__downstream = null;
		}
	}

	/*******************************************************************************
	 * 清空全部
	 ******************************************************************************/
	public synchronized void deleteAll() {
		clear();
	}

	/*******************************************************************************
	 * 保存文件
	 ******************************************************************************/
	public synchronized boolean SaveToFile(String filename, boolean firstblock, boolean lastblock,
			String writetm) {
		boolean saved = false;
		// A null or empty filename returns false without touching the stream or __lastwritetm.
		if (filename == null || filename.length() <= 0) {

		} else {
			// Writes the held blocks in order: a new file on the first chunk, appended after, and
			// closed on the last. A chunk whose writetm equals the last one was written already.
			if (!__busy4savefile) {
				if (writetm == null ? __lastwritetm == null : writetm.equals(__lastwritetm)) {
					return false;
				}
				__lastwritetm = writetm;
				__busy4savefile = true;
				try {
					// A missing stream, for example after an earlier error, is reopened in append
					// mode unless this is a first block, in which case the file is truncated.
					if (firstblock || __downstream == null) {
						CloseDownloadStream();
						File file = new File(DOWNDIR, filename);
						// Creates the directory that will hold the file, plus any missing parents,
						// before the stream is opened.
						file.getParentFile().mkdirs();
						__downstream = new FileOutputStream(file, !firstblock);
					}
					// Sorting before the write puts the blocks in screen-then-file block order;
					// every held block is written on each call, and none is removed here.
					MySort();
					for (Fileblock block : this) {
						__downstream.write(block.bytes);
					}
					if (lastblock) {
						CloseDownloadStream();
					}
					saved = true;
				} catch (IOException e) {
					Glob.WriteLog("savefile", e.toString());
					CloseDownloadStream();
				}
				// Reset on both the success path and the IOException path, so later calls are not
				// refused as busy.
				__busy4savefile = false;
			}
		}
		return saved;
	}

	/*******************************************************************************
	 * 获取文件块服务器传上来的文件块有没少的块,计算少的位置 blockcount:文件块的数量
	 * 返回:没收到的块号字符串(,,,:没收到的 -:分段没收到)
	 ******************************************************************************/
	public String CalSvrFileBlocks(int blockcount) {
		// Returns null when the list size equals blockcount, without checking the numbers, and
		// also when nothing is missing; otherwise it names each number in 0..blockcount-1 absent
		// from the held blocks, e.g. held 0,1,4 with blockcount 6 gives "2-3,5,".
		String s = null;
		Hashtable<Integer, Boolean> foundfileblock = new Hashtable<Integer, Boolean>();
		int listsize = size();

		// 如果需要多个块
		if (listsize != blockcount) {
			// 首先算出已经到达的块
			Fileblock block;
			for (int i = listsize - 1; i >= 0; i--) {
				if (UdpHelper.IsExitApp) {
					break;
				}
				block = get(i);
				foundfileblock.put(block.__fileblockno, true);
			}

			// 对块进行排序
			MySort();

			// 算出还没到达的块
			ArrayList<Integer> fileblocknotfonds = new ArrayList<Integer>();
			for (int i = 0; i < blockcount; i++) {
				if (UdpHelper.IsExitApp) {
					break;
				}
				// 没找到
				if (!foundfileblock.containsKey(i)) {
					fileblocknotfonds.add(i);
				}
			}

			// 存在没到达的块
			if (fileblocknotfonds.size() > 0) {
				s = NumberListToStr(fileblocknotfonds);
			}
		}
		return s;
	}

	/*******************************************************************************
	 * 查找是否已经存在一个块
	 ******************************************************************************/
	Fileblock Find(int fileno, int fileblockno) {
		Fileblock block;
		// Scans a copy of the list and returns the first block matching both the file number and
		// the block number, or null when none matches or once the exit flag is set.
		ArrayList<Fileblock> blockcollection = new ArrayList<Fileblock>();

		for (int i = 0, n = size(); i < n; i++) {
			block = get(i);
			blockcollection.add(block);
		}

		for (int i = 0, n = blockcollection.size(); i < n; i++) {
			if (UdpHelper.IsExitApp) {
				return null;
			}
			block = blockcollection.get(i);
			if (block != null && block.__fileno == fileno
					&& block.__fileblockno == fileblockno) {
				return block;
			}
		}
		return null;
	}

	/*******************************************************************************
	 * 接收来自服务器的桌面数据块
	 ******************************************************************************/
	public synchronized boolean AddSvrScreenBits(byte[] packetbuff, int packetsize) {
		// 文件块构造成功
		boolean isaddblock = false;
		Fileblock block;
		try {
			// 从即时的流中还原一个文件块
			block = Fileblock.fromSvrScreenStream(packetbuff,
					packetsize);
			// A packet that does not parse into a block is rejected without changing the ordering
			// state.
			if (block == null) {
				return isaddblock;
			}

			// 只取新的块(对服务器的桌面文件的文件号只能是正向增长)
			boolean isright = false;
			int fileno = block.__fileno;
			int sendtryno = block.__sendtryno;
			// A new file number resets the try floor to -1, so that file's first try number is
			// accepted.
			if (fileno != __revscreenfileno) {
				__revscreensendtryno = -1;
			}
			// Accepts a block only when neither its file number nor its try number goes backwards;
			// with a last pair of (10,2), (10,3) passes, (10,1) fails, and (11,0) passes because
			// of the reset above.
			if (fileno >= __revscreenfileno && sendtryno >= __revscreensendtryno) {
				isright = true;
			}
			// A file number more than 100 below the last one is also accepted, letting the
			// sequence start over; with a last value of 500, 399 passes and 400 does not.
			if (fileno < __revscreenfileno - 100) {
				isright = true;
			}
			if (!isright) {
				return isaddblock;
			}

			// 服务器的桌面文件的文件号只能是正向增长
			__revscreenfileno = fileno;
			__revscreensendtryno = sendtryno;

			// 如果已经存在,不再添加
			if (Find(block.__fileno, block.__fileblockno) != null) {
				return isaddblock;
			}

			// 记录最后接收时间
			__revlasttime = System.currentTimeMillis();
		} catch (Exception ex) {
			// Any exception from parsing or the checks returns false without adding anything.
			return isaddblock;
		}

		// 试探块索引是否为合法编号
		if (block.__fileno < 0 || block.bytes == null
				|| block.bytes.length == 0) {
			// 还原不成功,或者块大小为0
		} else {
			// 添加到文件块集合中
			add(block);
			isaddblock = true;
		}
		return isaddblock;
	}

	/*******************************************************************************
	 * 接收来自服务器的文件数据块
	 ******************************************************************************/
	public synchronized void AddSvrFileBits(byte[] packetbuff, int packetsize) {
		// Follows the screen path, but with no ordering filter, no update of the receive time and
		// no result reported to the caller.
		Fileblock block;
		try {
			// 从即时的流中还原一个文件块
			block = Fileblock.fromSvrFileStream(packetbuff,
					packetsize);
			if (block == null) {
				return;
			}

			// 如果已经存在,不再添加
			if (Find(block.__fileno, block.__fileblockno) != null) {
				return;
			}
		} catch (Exception ex) {
			return;
		}

		// 试探块索引是否为合法编号
		if (block.__fileno < 0 || block.bytes == null
				|| block.bytes.length == 0) {
			// 还原不成功,或者块大小为0
		} else {
			// 添加到文件块集合中
			add(block);
		}
	}

	/*******************************************************************************
	 * 文件块排序
	 ******************************************************************************/
	public void MySort() {
		Collections.sort(this, comparator);
	}

	/*******************************************************************************
	 * 克隆块集合
	 ******************************************************************************/
	void CloneBlockList(ArrayList<Fileblock> blocklistfrom,
			ArrayList<Fileblock> blocklistto) {
		// Copies references only, so the Fileblock objects are shared and later field changes show
		// in both lists.
		blocklistto.clear();
		blocklistto.addAll(blocklistfrom);
	}

	/*******************************************************************************
	 * 创建桌面图片 fileno:文件号 blockcount:此文件的总文件块数(从服务器得到) 返回:位图集合
	 ******************************************************************************/
	public synchronized Hashtable<Integer, Object> CalScreenBlocks(int fileno,
			int blockcount) {
		// 克隆全部文件块,防止在处理过程中,另一个线程对总块集合进行了更改,导致错乱或崩溃
		ArrayList<Fileblock> allfileblocklist = new ArrayList<Fileblock>();
		CloneBlockList(this, allfileblocklist);

		// 存放找到的文件块,新的文件块总数,本次图片缺失块的块编号集合
		Hashtable<Integer, Boolean> foundfileblock = new Hashtable<Integer, Boolean>();
		ArrayList<Integer> fileblocknotfonds = new ArrayList<Integer>();

		// 删除不属于当前文件号的文件块
		int allblockcount = allfileblocklist.size();
		Fileblock block;
		// Drops null blocks and blocks of other file numbers, scanning backward so removal by
		// index does not skip entries.
		for (int i = allblockcount - 1; i >= 0; i--) {
			if (UdpHelper.IsExitApp) {
				return null;
			}
			block = allfileblocklist.get(i);
			boolean mustremove = false;
			if (block == null || block.__fileno != fileno) {
				// remove fileblocks from other screen
				mustremove = true;
			}
			if (mustremove) {
				allfileblocklist.remove(i);
			}
		}

		// 删除无用的块(特别是重这的块,如果文件损坏了还没处理好,避免同一个文件块算多次)
		for (int i = allfileblocklist.size() - 1; i >= 0; i--) {
			if (UdpHelper.IsExitApp) {
				return null;
			}
			block = allfileblocklist.get(i);
			boolean mustremove = false;
			if (block == null) {
				// block is none
				mustremove = true;
			}
			if (block.__fileno != fileno) {
				// block is not screenfileno
				mustremove = true;
			}
			// For duplicate block numbers, the backward scan keeps the copy nearest the end of the
			// list.
			if (foundfileblock.containsKey(block.__fileblockno) == true) {
				// found fileblockno is more than one
				mustremove = true;
			}
			if (mustremove) {
				allfileblocklist.remove(i);
			} else {
				// remember the found fileblockno
				foundfileblock.put(block.__fileblockno, true);
				// When blockcount is negative it is taken from the first kept block, which is the
				// last matching one in list order.
				if (blockcount < 0) {
					// This block may be from a different set of screen
					// fileno, and has a new number of filedblock, so use this
					// new number!
					blockcount = block.__fileblockcount;
				}
			}
		}

		// 克隆最新的块列表
		CloneBlockList(allfileblocklist, this);

		// 找到需要的块数量
		allblockcount = allfileblocklist.size();
		// Each number from 0 to blockcount-1 that no kept block carries is queued for the
		// lost-block report.
		for (int blockno = 0; blockno < blockcount; blockno++) {
			if (UdpHelper.IsExitApp) {
				return null;
			}

			if (foundfileblock.containsKey(blockno) == false) {
				// 将没找到的块编号存放到集合中
				fileblocknotfonds.add(blockno);
			}
		}

		// 块进行排序
		if (allblockcount > 0) {
			Collections.sort(allfileblocklist, comparator);// 按块号从小到大排序
		}

		// 生成指定分块数量的桌面图片
		Hashtable<Integer, Object> screenBitmaps = new Hashtable<Integer, Object>();
		// Tiles are numbered from 0 to perblockonelineonscreen squared minus 1; a value of 4 gives
		// 16 tiles.
		for (int screenblockno = 0; screenblockno < UdpHelper.perblockonelineonscreen
				* UdpHelper.perblockonelineonscreen; screenblockno++) {
			if (UdpHelper.IsExitApp) {
				return null;
			}

			// 当前块共享块总数
			int curscreenblockcount = 0;
			ArrayList<Fileblock> bmpblocks = new ArrayList<Fileblock>();
			for (int j = 0; j < allblockcount; j++) {
				if (UdpHelper.IsExitApp) {
					return null;
				}
				block = allfileblocklist.get(j);
				if (block != null) {
					if (block.bytes != null) {
						if (block.bytes.length != 0) {
							if (block.__screenblockno == screenblockno) {
								// The tile's expected block count is taken from its first matching
								// block in sorted order.
								if (curscreenblockcount == 0) {
									curscreenblockcount = block.__screenblockcount;
								}
								bmpblocks.add(block);
							}
						}
					}
				}
			}

			// 此桌面图片可能受损导致桌面块集合编号未达到一定的量，因此要除开
			int thisbmpblockcount = bmpblocks.size();
			// Skips a tile unless the collected count equals the expected count; a tile expecting
			// 3 blocks with 2 arrived is skipped, and its blocks stay in the list.
			if (thisbmpblockcount != curscreenblockcount || curscreenblockcount == 0) {
				// 对一组单个桌面的数据块而言，他们必须有相同的数量
				continue;
			}

			// 计算此图片的字节数量
			int bytecount = 0;
			for (int i = 0; i < thisbmpblockcount; i++) {
				if (UdpHelper.IsExitApp) {
					return null;
				}

				Fileblock fileblock = bmpblocks.get(i);
				if (fileblock != null && fileblock.bytes != null) {
					int fileblocklen = fileblock.bytes.length;
					if (fileblocklen != 0) {
						bytecount += fileblocklen;
					}
				}
			}

			// The buffer is sized to the sum of the block lengths and filled in sorted order, so
			// the bytes join in file block order.
			byte[] bytes = new byte[bytecount];
			int bytepos = 0;
			for (int i = 0; i < thisbmpblockcount; i++) {
				if (UdpHelper.IsExitApp) {
					return null;
				}

				Fileblock fileblock = bmpblocks.get(i);
				if (fileblock != null && fileblock.bytes != null) {
					int fileblocklen = fileblock.bytes.length;
					for (int j = 0; j < fileblocklen; j++) {
						if (UdpHelper.IsExitApp) {
							return null;
						}
						bytes[bytepos + j] = fileblock.bytes[j];
					}
					bytepos += fileblocklen;
				}
			}

			// 从字节流构造一个图片对象
			Bitmap image = null;
			ByteArrayInputStream imagestream = new ByteArrayInputStream(bytes);
			try {
				// decodeStream returns null for data it cannot decode, which leads to the same
				// branch as an exception.
				image = BitmapFactory.decodeStream(imagestream);
			} catch (Exception ex) {
				Glob.WriteLog("imgerror", String.format(
						"imgerror,fileno:%d,blockcount:%d,screenblockno:%d",
						fileno, thisbmpblockcount, screenblockno));
				image = null;
			}

			// 找到一个桌面图片
			if (image != null) {
				screenBitmaps.put(screenblockno, image);
				for (int i = 0; i < thisbmpblockcount; i++) {
					// 找到一个块后,这些块要作废(只是把screenblockno置为-1,原块集合的块数量没变)
					Fileblock fileblock = bmpblocks.get(i);
					// Setting the tile number to -1 keeps these shared blocks out of any tile in
					// this and later calls, while the list size stays the same.
					fileblock.__screenblockno = -1;
				}
			} else {
				// 可能因为单个块受损,导致报错,因此要这组的块都重新表示一个新的块
				// 一个块损坏会导致这组列表里的所有块都损坏(要指定新的文件号,这样,新图片在覆盖的时候就会把旧块删除)
				Hashtable<Integer, Boolean> bakblockmaps = new Hashtable<Integer, Boolean>();
				for (int i = 0; i < thisbmpblockcount; i++) {
					Fileblock fileblock = bmpblocks.get(i);
					bakblockmaps.put(fileblock.__fileblockno, true);
					// Each block of the failed tile is queued as lost and given file number -1, so
					// the first pass of the next call drops it.
					fileblocknotfonds.add(fileblock.__fileblockno);// 将对应块编号添加到丢失块集合
					fileblock.__fileno = -1;
				}

				// 将现有集合中对应的块都更新文件号
				for (int i = 0, n = size(); i < n; i++) {
					block = get(i);
					// Matches by block number only, so any held block carrying one of these
					// numbers gets file number -1 whatever its file number was.
					if (bakblockmaps.containsKey(block.__fileblockno)) {
						block.__fileno = -1;
					}
				}
			}
		}

		if (fileblocknotfonds.size() > 0) {
			String lostblock = NumberListToStr(fileblocknotfonds);
			// The lost-block string is stored under key -1 alongside the bitmaps, which is why the
			// map's value type is Object.
			screenBitmaps.put(-1, lostblock);
		}
		return screenBitmaps;
	}

	/*******************************************************************************
	 * 把数字集合变成串
	 ******************************************************************************/
	private static String NumberListToStr(ArrayList<Integer> notfond) {
		// Groups consecutive runs in input order and writes a single number as "n," and a run as
		// "a-b,"; for example [2,3,4,7] gives "2-4,7,". It returns null once the exit flag is set.
		String msg = "";
		int v, lastv;

		// 开始组件成消息块
		ArrayList<ArrayList<Integer>> fillgroup = new ArrayList<ArrayList<Integer>>();
		ArrayList<Integer> curgroup = new ArrayList<Integer>();

		// 按序号顺序排列(连续的序号归到一组)
		lastv = -100;
		for (int i = 0, n = notfond.size(); i < n; i++) {
			if (UdpHelper.IsExitApp) {
				return null;
			}

			v = notfond.get(i);
			if (v == lastv + 1) {
				curgroup.add(v);
			} else {
				// A copy is stored because curgroup is cleared and reused for the next run.
				ArrayList<Integer> groupcopy = new ArrayList<Integer>();
				groupcopy.addAll(curgroup);
				if (groupcopy.size() > 0) {
					fillgroup.add(groupcopy);
				}
				curgroup.clear();
				curgroup.add(v);
			}
			lastv = v;
		}

		// Flushes the final run, which the loop never closes.
		ArrayList<Integer> groupcopy = new ArrayList<Integer>();
		groupcopy.addAll(curgroup);
		if (groupcopy.size() > 0) {
			fillgroup.add(groupcopy);
		}

		// 遍历每个组
		for (int i = 0, n = fillgroup.size(); i < n; i++) {
			if (UdpHelper.IsExitApp) {
				return null;
			}

			ArrayList<Integer> group = fillgroup.get(i);
			int groupsize = group.size();
			if (groupsize == 0) {

			} else {
				if (groupsize == 1) {
					msg += String.format("%d,", group.get(0));
				} else {
					msg += String.format("%d-%d,", group.get(0),
							group.get(groupsize - 1));
				}
			}

		}

		return msg;
	}
}
