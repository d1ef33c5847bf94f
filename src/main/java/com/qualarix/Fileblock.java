package com.qualarix;

import java.util.Arrays;

/**
 * One block received from the server. The packet starts with a 9-byte little-endian header:
 * type (1 screen, 2 file), file number, send try number, file block number (2 bytes), file block
 * count (2 bytes), screen block number and the number of blocks of that screen block; the data
 * follows.
 */
public class Fileblock {
	static final int HEADSIZE = 9;

	public int __fileno = -1;
	public int __sendtryno = 0;
	public int __fileblockno = 0;
	public int __fileblockcount = 0;
	public int __screenblockno = 0;
	public int __screenblockcount = 0;
	public byte[] bytes = null;

	/*******************************************************************************
	 * 从桌面数据包还原一个块
	 ******************************************************************************/
	public static Fileblock fromSvrScreenStream(byte[] packetbuff, int packetsize) {
		return fromSvrStream(packetbuff, packetsize, 1);
	}

	/*******************************************************************************
	 * 从文件数据包还原一个块
	 ******************************************************************************/
	public static Fileblock fromSvrFileStream(byte[] packetbuff, int packetsize) {
		return fromSvrStream(packetbuff, packetsize, 2);
	}

	static Fileblock fromSvrStream(byte[] b, int packetsize, int type) {
		if (b == null || packetsize <= HEADSIZE || packetsize > b.length || b[0] != type) {
			return null;
		}
		Fileblock block = new Fileblock();
		block.__fileno = b[1] & 0xFF;
		block.__sendtryno = b[2] & 0xFF;
		block.__fileblockno = (b[3] & 0xFF) | (b[4] & 0xFF) << 8;
		block.__fileblockcount = (b[5] & 0xFF) | (b[6] & 0xFF) << 8;
		block.__screenblockno = b[7] & 0xFF;
		block.__screenblockcount = b[8] & 0xFF;
		block.bytes = Arrays.copyOfRange(b, HEADSIZE, packetsize);
		return block;
	}
}
