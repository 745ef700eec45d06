/*
 * Holds one parsed layout as plain mutable fields whose defaults stand until HudJson.parse
 * overwrites them; HudElement holds one element of the elements list.
 */
package com.selmetix.ui.model;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Parsed HUD layout from JSON. */
@Environment(EnvType.CLIENT)
public final class HudLayout {
	public String id = "main";
	public String title = "";
	public String background = "";
	/** "image" or "video". */
	public String bgType = "image";
	public String bgVideo = "";
	/** Frame rate for bg_frames (1–30). */
	public int bgFps = 10;
	/** Optional ordered background frame images. */
	public final List<String> bgFrames = new ArrayList<>();
	/**
	 * Width over height; parse keeps it between 0.3 and 4.5.
	 */
	public double aspect = 16.0 / 9.0;
	public final List<HudElement> elements = new ArrayList<>();

	@Environment(EnvType.CLIENT)
	public static final class HudElement {
		public String id = "";
		public String type = "button";
		public double x;
		public double y;
		public double w;
		public double h;
		public String image = "";
		public String text = "";
		public String color = "#FFFFFF";
		public float scale = 1f;
		public String placeholder = "";
		/**
		 * parse sets this to the element id when the JSON gives none.
		 */
		public String field = "";
		public boolean password = false;
		/**
		 * parse adds each command trimmed, dropping blank entries.
		 */
		public final List<String> commands = new ArrayList<>();
		public boolean close = false;
	}
}
