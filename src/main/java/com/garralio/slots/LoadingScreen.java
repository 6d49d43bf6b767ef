/*
 * Shows a loading screen while the shared asset manager loads in the background, then hands
 * control back to the game. Each render call advances loading by one step; when loading finishes
 * it calls the game's assetsLoaded and disposes this screen. Until then, once the text font is
 * available, it builds a centred label and a pulsing image above it, and updates the label with
 * the load percentage every frame.
 */
package com.garralio.slots;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.garralio.slots.util.AssetMan;

public class LoadingScreen extends Stage implements Screen {
	
	Image img;
	Label label;
	SlotsGame parent;
	SpriteBatch batch = new SpriteBatch();
	int cnt = 1;
	AssetMan assetMan;
	
	public LoadingScreen(SlotsGame parent, AssetMan assetMan) {
		// The world size comes from MachineScreen's base size, and resize sets the same size
		// again, so the layout keeps fixed world coordinates at any window size.
		super(new StretchViewport(MachineScreen.viewPortBaseSize.x,MachineScreen.viewPortBaseSize.y));
		this.parent = parent;
		this.assetMan = assetMan;
	}

	@Override
	public void show() {
	}

	@Override
	public void render(float delta) {

		// update() loads another part of the queue and returns true once everything is loaded.
		// Returning right after dispose keeps the already disposed stage and batch from being
		// drawn.
		if (assetMan.assetManager.update()) {
			parent.assetsLoaded();
			this.dispose();
			return;
		}
		
		if (assetMan != null) {
			// The label is built only once, and only after the font is loaded, because its style
			// needs that font. The image texture is read straight from file rather than through
			// the asset manager, so this screen must free it itself in dispose.
			if (label == null && assetMan.assetManager.isLoaded(assetMan.getAssetFolder()+"skin/machine-text.fnt", BitmapFont.class)) {
				label = new Label("Welcome!\n0%", assetMan.getLabelStyle("machine-text", "33F833"));
				img = new Image(new Texture(Gdx.files.internal(assetMan.getAssetFolder()+"loading.png")));
				label.setAlignment(Align.center);
				label.setPosition(getWidth()*0.5f-label.getWidth()*0.5f,getHeight()*0.5f-label.getHeight()*0.5f);
				addActor(label);
				img.setPosition(getWidth()*0.5f-img.getWidth()*0.5f,getHeight()*0.5f+label.getHeight()*0.5f);
				addActor(img);
				// The origin is centred so the scale pulse grows around the image's middle instead
				// of its corner.
				img.setOrigin(img.getWidth()*0.5f, img.getHeight()*0.5f);
				// Each cycle snaps to 1.0 by 1.2, then eases to 1.2 by 1.0 over 0.2 s and back
				// over another 0.2 s, forever.
				img.addAction(Actions.repeat(RepeatAction.FOREVER,
						Actions.sequence(
								Actions.scaleTo(1.0f, 1.2f),
								Actions.scaleTo(1.2f, 1.0f, 0.2f, Interpolation.fade),
								Actions.scaleTo(1.0f, 1.2f, 0.2f, Interpolation.fade))));
			}
			
			if (label != null) {
				// Progress runs from 0 to 1 and is truncated to a whole percent, so 0.456 shows as
				// 45%. The label is re-centred because the text width changes.
				label.setText("Welcome!\n"+(int)(assetMan.assetManager.getProgress()*100)+"%");
				label.setPosition(getWidth()*0.5f-label.getWidth()*0.5f,getHeight()*0.5f-label.getHeight()*0.5f);
			}
		}
		
		Gdx.gl.glClearColor(0.05f, 0.05f, 0.05f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		super.act();
		batch.begin();
		super.draw();
		batch.end();
	}

	@Override
	public void resize(int width, int height) {
		Viewport vp = super.getViewport();
		vp.setWorldSize(MachineScreen.viewPortBaseSize.x, MachineScreen.viewPortBaseSize.y);
		// Passing true centres the camera on the fixed world.
		vp.update(width,height,true);
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void dispose() {
		super.dispose();
		batch.dispose();
		if (img != null) ((TextureRegionDrawable)img.getDrawable()).getRegion().getTexture().dispose();
	}
}
