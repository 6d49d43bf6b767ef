/*
 * Queues the font, the texture atlas and one sound on a libGDX AssetManager at construction; the
 * files load only as that manager is updated. The getters read finished assets, so they must not
 * be called before loading completes, or AssetManager throws.
 */
package com.garralio.slots.util;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/** Queues the machine's font, atlas and sounds, and hands out styles and regions once loaded. */
public class AssetMan {
	public static final String ASSET_FOLDER = "fruit/";
	private static final String ATLAS = ASSET_FOLDER + "pack.atlas";

	public AssetManager assetManager = new AssetManager();

	public AssetMan() {
		assetManager.load(ASSET_FOLDER + "skin/machine-text.fnt", BitmapFont.class);
		assetManager.load(ATLAS, TextureAtlas.class);
		assetManager.load(ASSET_FOLDER + "knock.wav", Sound.class);
	}

	public String getAssetFolder() {
		return ASSET_FOLDER;
	}

	public Label.LabelStyle getLabelStyle(String fontName, String hexColour) {
		// fontName must name a queued .fnt, and only machine-text is queued here.
		return new Label.LabelStyle(assetManager.get(ASSET_FOLDER + "skin/" + fontName + ".fnt", BitmapFont.class), Color.valueOf(hexColour));
	}

	public TextureRegion getRegion(String name) {
		// findRegion returns null for a name not in the atlas.
		return assetManager.get(ATLAS, TextureAtlas.class).findRegion(name);
	}

	public Drawable getDrawable(String name) {
		return new TextureRegionDrawable(getRegion(name));
	}
}
