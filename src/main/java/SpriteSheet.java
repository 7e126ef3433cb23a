/*
 * Parses a packed sprite resource into module sizes, frame chunk lists, sequence steps, palettes
 * and pixel data, then draws a sequence step by resolving it to a frame, each frame to its chunks
 * and each chunk to a module or nested frame. Every section is prefixed by a little-endian 16-bit
 * count. Drawing XOR-combines the flip/rotate bits at each level, and decodes module pixels into
 * the static sys_pixbuff before passing them to DirectGraphics. Draw calls must therefore not
 * overlap, and a decoded module must fit in 4096 pixels. set_actual_pal chooses which palette
 * decoding uses.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class SpriteSheet {
	/**
	 * Decode target shared by every sheet; it holds one module's pixels at a time.
	 */
	static short sys_pixbuff[];

	int nboffset;
	byte tab_framewidth[];
	byte tab_frameheight[];
	byte tab_filtre[];
	int tab_codeRVB[];
	byte tab_nbframe[];
	/**
	 * tab_nbframe gives each frame's chunk count; tab_ptframe gives the index of its first chunk
	 * in tab_ptframCHKi.
	 */
	short tab_ptframe[];
	byte tab_frameinfo[];

	/**
	 * Four bytes per chunk: module or frame index, x offset, y offset and flags (low 4 bits are
	 * the transform, bit 16 marks a nested frame).
	 */
	byte tab_ptframCHKi[];

	/**
	 * Five bytes per sequence step: frame index, the byte returned by get_nbframe, x offset, y
	 * offset and transform flags in the low 4 bits.
	 */
	byte tab_info_subframe[];

	byte nbseq[];
	short ptseq[];

	int nb_pal;
	private int actual_pal;

	short data_pack;

	int nbitpixels;
	byte pixels_data[];
	short tab_ptpixels[];

	// DirectGraphics transform for each combination of the flip/rotate flags
	static final int TableT[] = { 0, 0x2000, 0x4000, 180,
			270, 8282, 16474, 90 };

	static byte[] glyphMap;

	final void load(byte[] data, int from) {
		try {
			GameCanvas.runGc();
			int pos = from;
			// skip header
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			nboffset = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (nboffset > 0) {
				tab_framewidth = new byte[nboffset];
				tab_frameheight = new byte[nboffset];
				for (int i = 0; i < nboffset; i++) {
					// A -2 marker turns a module into a solid rectangle, and its 32-bit color
					// comes before width and height. Example: FE 00 00 FF 00 gives color
					// 0x00FF0000.
					if (data[pos] == (byte) -2) {
						if (tab_filtre == null) {
							tab_filtre = new byte[nboffset];
						}
						if (tab_codeRVB == null) {
							tab_codeRVB = new int[nboffset];
						}
						tab_filtre[i] = data[pos++];
						tab_codeRVB[i] = (data[pos++] & 0xFF)
								+ ((data[pos++] & 0xFF) << 8)
								+ ((data[pos++] & 0xFF) << 16)
								+ ((data[pos++] & 0xFF) << 24);
					}
					tab_framewidth[i] = data[pos++];
					tab_frameheight[i] = data[pos++];
				}
			}

			int num2 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (num2 > 0) {
				tab_ptframCHKi = new byte[num2 << 2];
				System.arraycopy(data, pos, tab_ptframCHKi, 0,
						tab_ptframCHKi.length);
				pos += tab_ptframCHKi.length;
			}

			int num3 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (num3 > 0) {
				tab_nbframe = new byte[num3];
				tab_ptframe = new short[num3];
				for (int j = 0; j < num3; j++) {
					tab_nbframe[j] = data[pos++];
					// Skips one byte between the chunk count and the first-chunk index.
					pos++;
					tab_ptframe[j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				}
				int infoSize = num3 << 2;
				tab_frameinfo = new byte[infoSize];
				for (int k = 0; k < infoSize; k++) {
					tab_frameinfo[k] = data[pos++];
				}
			}

			int num4 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (num4 > 0) {
				tab_info_subframe = new byte[num4 * 5];
				System.arraycopy(data, pos, tab_info_subframe, 0,
						tab_info_subframe.length);
				pos += tab_info_subframe.length;
			}

			int num5 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (num5 > 0) {
				nbseq = new byte[num5];
				ptseq = new short[num5];
				for (int l = 0; l < num5; l++) {
					nbseq[l] = data[pos++];
					pos++;
					ptseq[l] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				}
			}

			// A sheet with no modules stops here, so no palette or pixels are read.
			if (nboffset <= 0) {
				
				GameCanvas.runGc();
				return;
			}

			int num6 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);

			nb_pal = data[pos++] & 0xFF;
			int num7 = data[pos++] & 0xFF;
			// A color-count byte of 0 means 256 entries.
			if (num7 == 0) {
				num7 = 256;
			}

			tab_data_palette = new short[16][];
			
			
			for (int m = 0; m < nb_pal; m++) {
				tab_data_palette[m] = new short[num7];

				// Entries are read only for this format code; otherwise each palette stays
				// zero-filled and pos does not move.
				if (num6 == 17476) {
					for (int n = 0; n < num7; n++) {
						int num8 = data[pos++] & 0xFF;
						int num9 = (data[pos++] & 0xFF) << 8;
						num8 |= num9;
						tab_data_palette[m][n] = (short) (num8 & 0xFFFF);
					}
				}
			}

			data_pack = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

			// Example: with 16 colors, num10 shifts 15→7→3→1→0, so nbitpixels ends at 15 and
			// bitPos at 5.
			if (data_pack == 25840) {
				int num10 = num7-1;
				nbitpixels = 1;
				
				bitPos = 1;
				while (num10 != 0) {
					num10 >>= 1;
					nbitpixels <<= 1;
					bitPos++;
				}
				nbitpixels--;
			}

			// The first pass uses its own cursor to total the length-prefixed blocks and record
			// offsets, so pixels_data is allocated once; the second pass copies the blocks.
			// Offsets are shorts read back with & 0xFFFF.
			if (nboffset > 0) {
				tab_ptpixels = new short[nboffset];
				int num11 = 0;
				int num12 = pos;
				for (int num13 = 0; num13 < nboffset; num13++) {
					int num14 = (data[num12++] & 0xFF) + ((data[num12++] & 0xFF) << 8);
					tab_ptpixels[num13] = (short) num11;
					num12 += num14;
					num11 += num14;
				}

				pixels_data = new byte[num11];

				for (int num15 = 0; num15 < nboffset; num15++) {
					int num16 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
					System.arraycopy(data, pos, pixels_data, tab_ptpixels[num15] & 0xFFFF, num16);
					pos += num16;
				}
			}
			
			GameCanvas.runGc();
		} catch (Exception e) {
		}
	}

	final int get_nbframe(int actfamille, int actHfamille) {
		// Reads the second byte of step ptseq[actfamille] + actHfamille.
		return tab_info_subframe[(ptseq[actfamille] + actHfamille) * 5 + 1] & 255;
	}

	final int get_TAB_SEQ_nb_subFrame(int actfamille) {
		return nbseq[actfamille] & 255;
	}

	final void drawFrame(Graphics g, int actfamille, int actHfamille, int x, int y,
			int dir, int px, int py) {
		// Bit 1 of dir mirrors horizontally and bit 2 vertically, which reverses the sign of the
		// offsets. Example: offset 5, px 0, dir 1 gives px 5 and draws at x - 5.
		int num = (ptseq[actfamille] + actHfamille) * 5;
		int num2 = tab_info_subframe[num] & 255;
		px = (dir & 1) != 0 ? px + tab_info_subframe[num + 2] : px
				- tab_info_subframe[num + 2];
		py = (dir & 2) != 0 ? py + tab_info_subframe[num + 3] : py
				- tab_info_subframe[num + 3];
		drawFrame(g, num2, x - px, y - py, dir ^ (tab_info_subframe[num + 4] & 15), px, py);
	}

	final void drawFrame(Graphics g, int fr, int x, int y, int dir, int Xsize,
			int Ysize) {
		// Chunks are drawn in order, so later ones paint over earlier ones.
		int num = tab_nbframe[fr] & 255;
		for (int i = 0; i < num; i++) {
			drawFrame_CHK(g, fr, i, x, y, dir, Xsize, Ysize);
		}
	}

	private void drawFrame_CHK(Graphics g, int fr, int numframe, int x, int y,
			int dir, int Xsize, int Ysize) {
		int num = (tab_ptframe[fr] + numframe) << 2;
		int num2 = tab_ptframCHKi[num + 3] & 255;
		int num3 = tab_ptframCHKi[num] & 0xFF;
		if ((dir & 1) != 0) {
			x -= tab_ptframCHKi[num + 1];
		} else {
			x += tab_ptframCHKi[num + 1];
		}
		if ((dir & 2) != 0) {
			y -= tab_ptframCHKi[num + 2];
		} else {
			y += tab_ptframCHKi[num + 2];
		}
		// A nested frame is drawn recursively with the combined transform.
		if ((num2 & 16) != 0) {
			drawFrame(g, num3, x, y, dir ^ (num2 & 15), Xsize, Ysize);
		} else {
			// When the chunk is mirrored, its anchor is the module's far edge, so the module's
			// size is subtracted.
			if ((dir & 1) != 0) {
				x -= tab_framewidth[num3] & 255;
			}
			if ((dir & 2) != 0) {
				y -= tab_frameheight[num3] & 255;
			}
			drawFrame_CHK_4bits_TAB4444(g, num3, x, y, dir ^ (num2 & 15));
		}
	}

	private void drawFrame_CHK_4bits_TAB4444(Graphics g, int pos, int rx1, int ry1,
			int dir) {
		int num = tab_framewidth[pos] & 255;
		int num2 = tab_frameheight[pos] & 255;
		// A zero-sized module draws nothing.
		if (num <= 0 || num2 <= 0) {
			return;
		}
		if (tab_filtre == null || tab_filtre[pos] != -2) {
			short[] pixels = drawFrame_pix(pos);
			// The scan length equals the width because the decoded rows are packed tightly.
			DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, tab_framewidth[pos] & 255, rx1, ry1, num, num2, TableT[dir], 4444);
		} else {
			g.setColor(tab_codeRVB[pos]);
			// When the rotation bit is set, width and height swap.
			if ((dir & 4) != 0) {
				g.fillRect(rx1, ry1, num2, num);
			} else {
				g.fillRect(rx1, ry1, num, num2);
			}
		}
	}

	private short[] drawFrame_pix(int nbframe) {
		if (pixels_data == null || tab_ptpixels == null) {
			return null;
		}
		int num = tab_framewidth[nbframe] & 255;
		int num2 = tab_frameheight[nbframe] & 255;
		// The returned buffer stays valid only until the next decode.
		short[] array = sys_pixbuff;
		short[] array2 = tab_data_palette[actual_pal];
		if (array2 == null) {
			return null;
		}
		byte[] array3 = pixels_data;
		int num3 = tab_ptpixels[nbframe] & 65535;
		int num4 = 0;
		int num5 = num2 * num;
		if (data_pack == 10225) {
			// run-length encoded: values above 127 repeat the following palette index
			while (num4 < num5) {
				int num6 = array3[num3++] & 255;
				// Example: bytes 0x83 0x05 write palette entry 5 three times, while 0x05 alone
				// writes it once.
				if (num6 > 127) {
					short rvb = array2[array3[num3++] & 255];
					num6 -= 128;
					while (num6-- > 0) {
						array[num4++] = rvb;
					}
				} else {
					array[num4++] = array2[num6];
				}
			}
		} else if (data_pack == 5632) {
			// Two pixels per byte, high nibble first.
			while (num4 < num5) {
				array[num4++] = array2[array3[num3] >> 4 & 15];
				array[num4++] = array2[array3[num3] & 15];
				num3++;
			}
		} else if (data_pack == 1024) {
			// Four pixels per byte, most significant pair first.
			while (num4 < num5) {
				array[num4++] = array2[array3[num3] >> 6 & 3];
				array[num4++] = array2[array3[num3] >> 4 & 3];
				array[num4++] = array2[array3[num3] >> 2 & 3];
				array[num4++] = array2[array3[num3] & 3];
				num3++;
			}
		}
		return array;
	}

	/**
	 * Indexes tab_data_palette for all later decodes.
	 */
	final void set_actual_pal(int pal) {
		actual_pal = pal;
	}

	static {
		glyphMap = null;
		sys_pixbuff = new short[4096];
		
	}

	short[][] tab_data_palette;

	int bitPos;
}
