package com.alnoVo.DanMuKu.Widget;

import com.xmodlite.R;

public class EmojiIcons
{
	private final static int[] ICON_IDS =
	{
		R.drawable.gp,
		R.drawable.gm,
		R.drawable.gq,
		R.drawable.gt,
		R.drawable.gn,
		R.drawable.gr,
		R.drawable.gs,
		R.drawable.go
	};

	// the low 16 bits hold a 1-based icon number
	public static int iconForIndex(int emoji)
	{
		// For example, 0x00010003 keeps 3 and uses index 2. A value of 0, or anything above 8,
		// returns -1.
		int index = (emoji & 0xffff) - 1;
		if (index >= ICON_IDS.length || index < 0)
		{
			// Icon identified by code outside of pre-defined range;
			return -1;
		}

		return ICON_IDS[index];
	}

	/**
	 * Returns the array itself, so changes made by a caller affect every later lookup.
	 */
	public static int[] getIcons()
	{
		return ICON_IDS;
	}
}
