import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{

	static Graphics G;

	public static String text;

	public static int[] Buttons = new int[3];
	static volatile boolean Running;
	static int State;
	static long t_old;

	static boolean Base;

	public static long T;

	public static long Tc;

	static final int CHEATS[] =
	{
		0x20000, 0x80, 0x02, 0x08, 0x200, 0x40000
	};

	public static boolean Finish;
	static final int TIME[] =
	{
		12000, 23000
	};

	public static byte[][] Sounds = new byte[8][];
	/**
	 * 48..57 are the key codes of '0'..'9', 42 is '*' and 35 is '#'.
	 */
	public static final int KEYS[] =
	{
		48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 0x0001, 0x0002, 0x0003, 0x0004, 0x0005, 0x0006, 0x0007, 42, 35
	};

	static byte Files[][] = new byte[8][];
	static short[][] TL = new short[8][];
	static int[] stats = new int[10];
	static short[] ENG;
	static short[][] TDATA;
	static int[][] mapUnits;
	static int[] filters;
	static int[][] records11;
	static int[] selection;
	static int US;
	static int[] bonusList;
	static int UX;
	static int UY;

	static int PLAYER = 0;
	static int TURN;
	static int localScreen = -1;
	static int tileset = 0;

	static SpriteSheet TF[]; //C Массив типов солдатиков
	static SpriteSheet FXSPR;
	static byte tileKinds[];
	static byte tileMap[][];
	// cell values: tile kind, building index + 4096 or unit index + 16384
	static short cellMap[][];
	static byte tableBytes[];
	static short[][] UDATA;
	static int[][] buildings;
	static int[][] units;
	static int[][] events;
	static int[][] exits;

	static int CAM_MX = 48;
	static int CAM_MY = 48;
	static int mapWidth;
	static int mapHeight;
	static int focusX;
	static int focusY;
	static int playerStrength;
	static int money;
	static int cursorScreenX;
	static int cursorScreenY;
	static int CamX = 17 * 4;
	static int CamY = 50 * 14;

	static int cursorX = 4, cursorY = 4;

	static int CamSX, CamSY;

	static int actionMode = 0;
	static int mapUnitIndex = -1;
	static int eventSignal = 0;
	static int eventBlock = 0;

	static int[][] allUnits;
	static int[][] playerList;
	static int[][] enemyList;
	static int allCount;
	static int playerCount;
	static int enemyCount;

	// width and height (in cells) of each building footprint, plus a third value
	static final int FOOTPRINTS[] =
	{
		3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 2, 2,
		16, 2, 3, 19, 2, 3, 19, 3, 3, 13
	};

	private void movePlayerUnit(
			int unit,
			int x,
			int y)
	{
		findTarget(x, y, 5, 0, 0, 0, 4);

		// The old cell is cleared before the new one is written, so a move onto the same cell
		// still leaves the unit marked.
		cellMap[units[unit][1]][units[unit][2]] = 0;
		// UX and UY are read as the destination right after findTarget.
		cellMap[UX][UY] = (short) (unit + 0x4000);
		units[unit][1] = UX;
		units[unit][2] = UY;

		setLastPos(unit, units[unit][1], units[unit][2]);
	}

	private void drawUnit(
			Graphics g,
			int Cf)
	{
		int Ctype = units[Cf][3];
		short Cframeset = UDATA[Ctype][20];
		short CframeStart = UDATA[Ctype][21];

		// draw target sign
		int cl;
		if (getTargetPriority(Cf) == 1)
		{
			cl = 0x00FF00;
			setColor(cl);
		}
		else if (getTargetPriority(Cf) == 2)
		{
			cl = 0xFFFF00;
			setColor(cl);
		}
		if (getTargetPriority(Cf) == 1 || getTargetPriority(Cf) == 2)
		{
			int lift = getUnitCategory(units[Cf][3]) == 2 ? 5 : 0;
			G.drawArc(units[Cf][1] * 16 - CamX + units[Cf][12], units[Cf][2] * 16 - CamY + units[Cf][13] + 8 + 19 + lift, 16, 7, 0, 360);
		}

		// Each frame set holds 12 frames: 4 per action [7] plus the direction [6]. Start 2, action
		// 1, direction 3 gives 24 + 4 + 3 = 31.
		TF[Cframeset].drawFrame(g, CframeStart * 12 + (units[Cf][7] << 2) + units[Cf][6], units[Cf][10], units[Cf][1] * 16 - CamX + units[Cf][12], units[Cf][2] * 16 - CamY + units[Cf][13] + 19, 0, 0, 0);

		// The hit effect is drawn only on the last frame of action 2, and only when [8] refers to
		// a unit.
		if (units[Cf][7] == 2 && units[Cf][10] == TF[Cframeset].getAnimLength((units[Cf][7] << 2) + units[Cf][6] + CframeStart * 12) - 1)
		{
			if (units[Cf][8] >= 0x4000)
			{
				// effect on the targeted unit
				int x = units[units[Cf][8] - 0x4000][1] * 16 - CamX + 12;
				int y = units[units[Cf][8] - 0x4000][2] * 16 - CamY + 19 + 12;

				FXSPR.drawFrame(G, 0, units[Cf][11] % 4, x, y, 0, 0, 0);
			}
		}
	}

	private static void ActionEvents(
			int type,
			int side,
			int cevent)
	{

		for (int o = 0; o < events.length; o++)
		{
			if (events[o][3] == type)
			{
				// check repeat
				if (events[o][12] == 0 || events[o][12] > events[o][13])
				{
					switch (type)
					{
						case 6:
							if (events[o][5] == side && events[o][8] < events[o][6])
							{
								events[o][8]++;
							}
							break;

						case 1:
							if ((events[o][5] == -2 || events[o][5] == -3 || events[o][5] == side) &&
									(events[o][6] == -1 || events[o][6] == -4) &&
									events[o][8] < events[o][7])
							{
								events[o][8]++;
							}
							break;

						case 10:
							if (events[o][5] == side &&
									(events[o][6] == -1 || events[o][6] == cevent))
							{
								events[o][8] = 1;
							}
							break;

						case 2:
							if ((events[o][5] == -1 || events[o][5] == -3 || events[o][5] == side) &&
									((cevent != 10000 && events[o][6] == cevent) ||
											(cevent == 10000 && events[o][6] == -4)) &&
									events[o][8] < events[o][7])
							{
								events[o][8]++;
							}
							break;
					}
				}
			}
		}
	}

	private static void processEvents()
	{
		int lastrole;

		boolean avai;
		avai = true;
		lastrole = events[0][4];

		// Consecutive events with the same [4] form a group. Once one fails, the rest of the group
		// are not checked and keep a 0 flag, so the group fires only if every member passed.
		for (int i = 0; i < events.length; i++)
		{

			if (events[i][0] > 0) //A valid event
			{
				// pre-event check: only while all earlier events of the group hold
				if (avai)
				{
					checkEvent(i);
					if (events[i][14] == 0)
					{
						avai = false;
					}
				}

				// last event of its group
				if (i == events.length - 1 || events[i + 1][4] != lastrole)
				{
					if (avai)
					{
						if (events[i][12] > 0)
						{
							events[i][13]++;
						}

						// With [12] == 0 the counter [13] stays 0, so the group fires on every
						// pass; otherwise it fires once, when [13] reaches [12].
						if (events[i][12] == events[i][13])
						{
							if (events[i][12] > 1 && events[i][11] >= 0)
							{
								activateGroup(events[i][11]);
							}
							else
							{
								activateGroup(events[i][9]);
							}
						}
					}
					avai = true;

					if (i < events.length - 1)
					{
						lastrole = events[i + 1][4];
					}

				}

				// clear the check flag
				events[i][14] = 0;
			}
		}
	}

	private static void checkEvent(
			int j)
	{
		boolean passed = false;

		if (j < 0)
		{
			return;
		}

		switch (events[j][3])
		{

			case 1:
				if (events[j][7] > events[j][8])
				{
					break;
				}

				// The counter is reset on success so the next trigger needs a fresh count.
				events[j][8] = 0;
				passed = true;
				break;


			case 2:
				if (events[j][7] > events[j][8])
				{
					break;
				}
				events[j][8] = 0;
				passed = true;
				break;


			case 3:
				if (events[j][5] >= 0 && bonusList[events[j][5]] >= events[j][6])
				{
					passed = true;
				}
				break;


			case 4:

				switch (events[j][5])
				{
					case 1:
						if (eventBlock != 0 || eventSignal != 1)
						{
							break;
						}
						passed = true;
						break;

					case 2:
						// With [8] == 0 this holds only on turn [7]; otherwise on every [7]th
						// turn, e.g. [7]=3 gives turns 3, 6, 9.
						if (events[j][8] == 0 ? TURN != events[j][7] : TURN % events[j][7] != 0)
						{
							break;
						}
						passed = true;
						break;
				}
				break;

			// unit reach place
			case 5:
			{
				int[][] list = allUnits;
				int count = allCount;
				int column = 3;
				boolean inArea = false;
				boolean byCell = false;
				int cells = events[j][5] * events[j][6];

				switch (events[j][7])
				{
					case 0:
						if (events[j][8] >= 0)
						{
							inArea = true;
						}
						column = 14;
						break;

					case 1:
						list = enemyList;
						count = enemyCount;
						column = 15;
						break;

					case 2:
						list = events[j][8] == PLAYER ? playerList : enemyList;
						count = events[j][8] == PLAYER ? playerCount : enemyCount;
						column = 4;
						break;
				}

				// When the area has fewer cells than the list has rows, scanning the cells is the
				// cheaper search.
				if (cells < list.length)
				{
					byCell = true;
				}

				if (inArea)
				{
					// the selected unit stands inside the area
					passed = units[US][1] >= events[j][1] && units[US][2] >= events[j][2]
							&& units[US][1] <= events[j][1] + events[j][5]
							&& units[US][2] <= events[j][2] + events[j][6];
					break;
				}

				if (byCell)
				{
					scan:
					for (int x = events[j][1]; x < events[j][1] + events[j][5]; x++)
					{
						for (int y = events[j][2]; y < events[j][2] + events[j][6]; y++)
						{
							if (cellMap[x][y] >= 0x4000 && units[cellMap[x][y] - 0x4000][column] == events[j][8])
							{
								passed = true;
								break scan;
							}
						}
					}
					break;
				}

				for (int in = 0; in < count; in++)
				{
					if (list[in][column] == events[j][8] &&
							list[in][1] >= events[j][1] && list[in][2] >= events[j][2] &&
							list[in][1] < events[j][1] + events[j][5] &&
							list[in][2] < events[j][2] + events[j][6])
					{
						passed = true;
						break;
					}

				}
				break;
			}

			// filter use
			case 8:
				if (events[j][5] == 0)
				{
					if (events[j][6] >= 0 && filters[events[j][6]] <= 0)
					{
						break;
					}

					if (events[j][7] >= 0 && filters[events[j][7]] <= 0)
					{
						break;
					}

					if (events[j][7] >= 0 && filters[events[j][7]] <= 0)
					{
						break;
					}

					passed = true;

				}
				else
				{
					if (events[j][6] >= 0 && filters[events[j][6]] <= 0
							&& events[j][7] >= 0 && filters[events[j][7]] <= 0
							&& events[j][7] >= 0 && filters[events[j][7]] <= 0)
					{
						break;
					}

					passed = true;
				}
				break;
		}

		// a positive [10] inverts the condition
		if (events[j][10] > 0)
		{
			if (passed == false)
			{
				events[j][14] = 1;
			}
		}
		else
		{
			if (passed == true)
			{
				events[j][14] = 1;
			}
		}

	}

	private void LoadF0(byte[] FL)
	{
		int Cp, Cl, Ct;
		int solc = 0;
		int value;

		Cp = 0;

		// count records of each type and their longest length
		short MU_Data[] = new short[17];
		short MU_pData[] = new short[17];
		// Each record is one length byte Cl followed by Cl little-endian 16-bit words; the type
		// byte is the low half of word 0, so Cp is left on it. This first pass only counts records
		// per type and their longest length so the arrays below can be sized.
		while (Cp < FL.length)
		{
			Cl = FL[Cp++] & 0xFF;
			Ct = FL[Cp] & 0xFF;

			if (Ct > 16)
			{
				Cp += Cl * 2;
			}
			else
			{
				MU_Data[Ct]++;
				if (Cl > MU_pData[Ct])
				{
					MU_pData[Ct] = (short)Cl;
				}

				Cp += Cl * 2;
			}
		}
//A rewind
		Cp = 0;

		//A allocating memory for data
		units = new int[29][MU_pData[5] + 1];
		records11 = new int[MU_Data[11]][MU_pData[11]];
		buildings = new int[50][MU_pData[7] + 12];
		exits = new int[MU_Data[9]][MU_pData[9] + 1];
		events = new int[MU_Data[14]][MU_pData[14]];
		mapUnits = new int[MU_Data[15]][MU_pData[15]];

		for (int i = 0; i < MU_Data.length; i++)
		{
			MU_Data[i] = 0;
		}

		money = 800;

		while (Cp < FL.length)
		{
			Cl = FL[Cp++] & 0xFF;
			Ct = FL[Cp] & 0xFF;
			if (Ct > 16)
			{
				Cp += Cl * 2;
				continue;
			}

			int Cf = MU_Data[Ct];
			// parse

			switch (Ct)
			{
				case 5:

					for (int i = 0; i < Cl; i++)
					{
						// Words are little-endian and cast to short so that 0xFFFE reads as -2.
						value = (FL[Cp++] & 0xFF) + ((FL[Cp++] & 0xFF) << 8);
						units[Cf][i] = (short)value;
					}

					// Positions are stored in pixels; dividing by 16 turns them into cells, e.g.
					// 80 becomes 5.
					units[Cf][1] /= 16;
					units[Cf][2] /= 16;

					if (units[Cf][5] <= 0)
					{
						units[Cf][5] = UDATA[units[Cf][3]][1];
					}

					// A later unit with [14] >= 0 replaces the earlier one as the selection.
					if (units[Cf][14] >= 0)
					{
						selection[0] = Cf;
						US = Cf;
					}
					break;

				case 7: //A buildings here

					for (int i = 0; i < Cl; i++)
					{
						value = (FL[Cp++] & 0xFF) + ((FL[Cp++] & 0xFF) << 8);
						buildings[Cf][i] = (short)value;

					}

					buildings[Cf][Cl] = 0;
					buildings[Cf][Cl + 1] = 0;
					buildings[Cf][Cl + 2] = 0;

					buildings[Cf][1] /= 16;
					buildings[Cf][2] /= 16;

					if (buildings[Cf][5] <= 0)
					{
						buildings[Cf][5] = UDATA[buildings[Cf][3]][1];
					}

					switch (buildings[Cf][3])
					{
						case 0:
							if (buildings[Cf][4] == 0)
							{
								buildings[Cf][7] = 1000;
							}
							break;

						case 8:
						case 13:
							buildings[Cf][9] = solc;

							// Buildings of types 8 and 13 get a counter that cycles through 0..10.
							if (++solc > 10)
							{
								solc = 0;
							}
							break;
					}
					break;

				case 9:
					for (int i = 0; i < Cl; i++)
					{
						value = (FL[Cp++] & 0xFF) + ((FL[Cp++] & 0xFF) << 8);
						exits[Cf][i] = (short)value;
						// -2 means: centre of the area
						switch (i)
						{
							case 11:
							case 15:
							case 19:
							case 23:
							case 27:
								if (exits[Cf][i] == -2)
								{
									// -2 is resolved to the area's centre before [1] is divided,
									// so [1] is still in pixels here: [1]=160 and [3]=4 give 10 +
									// 2 = 12.
									exits[Cf][i] = exits[Cf][1] / 16 + exits[Cf][3] / 2;
								}
								break;
							case 12:
							case 16:
							case 20:
							case 24:
							case 28:
								if (exits[Cf][i] == -2)
								{
									exits[Cf][i] = exits[Cf][2] / 16 + exits[Cf][4] / 2;
								}
								break;
						}
					}

					exits[Cf][1] /= 16; // x1
					exits[Cf][2] /= 16; // y1

					break;

				case 10:
					for (int i = 0; i < Cl; i++)
					{
						value = (short) ((FL[Cp++] & 0xFF) + ((FL[Cp++] & 0xFF) << 8));

						switch (i)
						{
							case 4:
								money = value;
							case 5:
								CamX = value;
								break;

							case 6:
								CamY = value;
								break;

							case 7:
								localScreen = value;
								break;

							case 16:
								tileset = value;
								break;
						}

						// Difficulty is added to the selected unit, so the unit record carrying
						// [14] >= 0 must come before this record.
						if (i == 17 && selection[0] >= 0)
						{
							setDifficulty(value);
							units[selection[0]][5] += ENG[7] * value;
						}
					}
					break;

				case 11:

					for (int i = 0; i < Cl; i++)
					{
						value = (FL[Cp++] & 0xFF) + ((FL[Cp++] & 0xFF) << 8);
						records11[Cf][i] = (short)value;
					}

					break;

				case 14:

					for (int i = 0; i < Cl; i++)
					{
						value = (FL[Cp++] & 0xFF) + ((FL[Cp++] & 0xFF) << 8);
						events[Cf][i] = (short)value;

					}

					events[Cf][1] /= 16;
					events[Cf][2] /= 16;

					break;

				case 15:

					for (int i = 0; i < Cl; i++)
					{
						value = (FL[Cp++] & 0xFF) + ((FL[Cp++] & 0xFF) << 8);
						mapUnits[Cf][i] = (short)value;
					}

					mapUnits[Cf][1] /= 16;
					mapUnits[Cf][2] /= 16;

					mapUnitIndex = -1;

					break;

				// skip not load
				default:
					Cp += Cl * 2;
					break;
			}

			MU_Data[Ct]++;
		}
	}

	private static void LoadF1()
	{
		int Ctype, records, Cl;

		records = 0;

		int Cp = 0;

		// collect all data stream length
		short TL_L[] = new short[3];
		short TL_pL[] = new short[3];
		while (Cp < tableBytes.length)
		{
			Cl = tableBytes[Cp++] & 0xFF;
			Ctype = tableBytes[Cp] & 0xFF;
			// Loading stops at the first record whose type is above 4, so every table record must
			// come before other data. Types 2, 3 and 4 map to slots 0..2.
			if (Ctype > 4)
			{
				break; // not process other data
			}
			TL_L[Ctype - 2]++;
			if (Cl > TL_pL[Ctype - 2])
			{
				TL_pL[Ctype - 2] = (short)Cl;
			}
			Cp += Cl * 2;
			records++;

		}

//A rewind the pointer
		int Cfffs = 0;

		//A allocating memory for data
		UDATA = new short[TL_L[0]][TL_pL[0] - 3];
		TDATA = new short[TL_L[1]][TL_pL[1] - 3];
		ENG = new short[TL_pL[2] - 3];

		// collect data into their position
		TL_L[0] = 0;
		TL_L[1] = 0;
		TL_L[2] = 0;
		for (int i = 0; i < records; i++)
		{
			Cl = tableBytes[Cfffs++] & 0xFF;
			Ctype = tableBytes[Cfffs] & 0xFF;

			// skip the record header
			Cfffs += 6;

			for (int j = 0; j < Cl - 3; j++)
			{
				short[] Cg;

				if (Ctype == 2)
				{
					Cg = UDATA[TL_L[0]];
				}
				else if (Ctype == 3)
				{
					Cg = TDATA[TL_L[1]];
				}
				else if (Ctype == 4)
				{
					// ENG is a single row, so a second type-4 record overwrites the first.
					Cg = ENG;
				}
				else
				{
					continue;
				}

				Cg[j] = (short) ((tableBytes[Cfffs++] & 0xFF) + ((tableBytes[Cfffs++] & 0xFF) << 8));
			}

			TL_L[Ctype - 2]++;
		}

	}

	// camera follows the cursor when it gets near the screen edges
	private static void updateCamera()
	{
		cursorScreenX = cursorX * 16 - CamX;
		cursorScreenY = cursorY * 16 - CamY;

		if (actionMode == 1)
		{
			CamX = focusX * 16;
			CamY = focusY * 16;

			if (CamX > mapWidth * 16 - 128)
			{
				CamX = mapWidth * 16 - 128;
			}

			if (CamY > mapHeight * 16 - 109)
			{
				CamY = mapHeight * 16 - 109;
			}
		}
		else
		{
			// Scroll speed is the distance past the margin divided by 6, capped at 20.
			// cursorScreenX = 12 with CAM_MX = 48 gives -36 / 6 = -6.
			CamSX = cursorScreenX < CAM_MX ? -(CAM_MX - cursorScreenX) / 6 :

					(cursorScreenX > 128 - 16 - CAM_MX ?
							(cursorScreenX - 128 + 16 + CAM_MX) / 6 : 0);

			if (CamSX > 20)
			{
				CamSX = 20;
			}

			if (CamSX < -20)
			{
				CamSX = -20;
			}

			CamSY = cursorScreenY < CAM_MY ? -(CAM_MY - cursorScreenY) / 6 :

					(cursorScreenY > 93 - CAM_MY ?
							(cursorScreenY - 109 + 16 + CAM_MY) / 6 : 0);

			if (CamSY > 20)
			{
				CamSY = 20;
			}

			if (CamSY < -20)
			{
				CamSY = -20;
			}

			// Once scrolling stops, the margins go back to 48; focusCursor widens them to 64.
			if (CamSX == 0 && CamSY == 0)
			{
				CAM_MX = 48;
				CAM_MY = 48;
			}

			CamX += CamSX;
			CamY += CamSY;

			// A step that would leave the map is undone and that axis stops.
			if (CamX < 0 || CamX >= mapWidth * 16 - 128)
			{
				CamX = CamX - CamSX;
				CamSX = 0;
			}

			if (CamY < 0 || CamY >= mapHeight * 16 - 109)
			{
				CamY = CamY - CamSY;
				CamSY = 0;
			}
		}
	}

	private static void focusCursor(
			int x,
			int y)
	{
		// 64 and 54 put the cell near the middle of the 128-pixel-wide view.
		CamX = x * 16 - 64;
		CamY = y * 16 - 54;

		if (CamX < 0)
		{
			CamX = 0;
		}

		if (CamY < 0)
		{
			CamY = 0;
		}

		if (CamX > mapWidth * 16 - 128)
		{
			CamX = mapWidth * 16 - 128;
		}

		if (CamY > mapHeight * 16 - 128 + 15)
		{
			CamY = mapHeight * 16 - 128 + 15;
		}

		CAM_MX = 64;
		CAM_MY = 64;

		cursorX = x;
		cursorY = y;

		short cell = cellMap[cursorX][cursorY];
		// Building cells hold index + 4096, so this range covers building indexes 0..4095.
		if (cell >= 4096 && cell < 8192)
		{
			// on a building: snap to its origin
			int index = cell - 4096;
			cursorX = buildings[index][1];
			cursorY = buildings[index][2];
		}
	}

	private static void buildCellMap()
	{
		bonusList = new int[100];

		for (int y = 0; y < mapHeight; y++)
		{
			for (int x = 0; x < mapWidth; x++)
			{
				if (tileMap[x][y] >= 0)
				{
					cellMap[x][y] = (short) tileKinds[tileMap[x][y]];
				}
				else
				{
					cellMap[x][y] = 0;
				}
			}
		}

		// Units are written after the tiles and buildings after the units, so a footprint
		// overwrites any unit marker under it.
		for (int x = 0; x < units.length; x++)
		{
			if (units[x][0] > 0)
			{
				cellMap[units[x][1]][units[x][2]] = (short)(16384 + x);

				if (units[x][15] >= 0)
				{
					bonusList[units[x][15]]++;
				}

				if (units[x][4] == PLAYER)
				{
					// playerStrength is only added to here, never reset.
					playerStrength += UDATA[units[x][3]][15];
				}
			}
		}

		// mark building footprints
		for (int x = 0; x < buildings.length; x++)
		{
			// Word 0 of a loaded record holds its type byte, so unused slots (0) are skipped.
			if (buildings[x][0] == 7)
			{
				// FOOTPRINTS holds three values per footprint; UDATA column 21 picks the
				// footprint.
				int width = FOOTPRINTS[UDATA[buildings[x][3]][21] * 3];
				int height = FOOTPRINTS[UDATA[buildings[x][3]][21] * 3 + 1];

				for (int Rx = 0; Rx < width; Rx++)
				{
					for (int Cx = 0; Cx < height; Cx++)
					{
						int m1 = buildings[x][1] + Rx;
						int m2 = buildings[x][2] + Cx;

						// Footprints are clipped to the map.
						if (m1 >= 0 && m1 < mapWidth
								&& m2 >= 0 && m2 < mapHeight)
						{
							cellMap[m1][m2] = (short) (x + 4096);
						}
					}
				}
			}
		}
	}

	private static void resetUnits()
	{
		fillGrid(cellMap, 100, mapWidth, mapHeight);

		// 29 matches the fixed unit slot count in LoadF0.
		for (int l = 0; l < 29; l++)
		{
			if (units[l][0] > 0)
			{
				// reset operation
				MovCnt(l);
				units[l][17] = -1;
				units[l][18] = -1;
			}

		}                   //A 29 unit slots
	}

}
