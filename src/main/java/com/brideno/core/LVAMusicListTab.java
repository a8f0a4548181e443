/*
 * Shows the music tracks read from "tab_data_music" as a vertical list on a white background and
 * plays them from the app's assets. onActivityCreated finds the container returned by onCreateView
 * by id, then adds a header and the list. Taps start, stop or switch tracks through one static
 * MediaPlayer and a static current-track name. These static fields are this class's own and not
 * the grid tab's. Each row's playing icon follows the track state.
 */
package com.brideno.core;

import android.app.Fragment;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.ChristophDelpBasicTechniques.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LVAMusicListTab extends Fragment implements LVAButtonTouchHandlerInterface {
	/**
	 * Reloaded from properties_app on every onActivityCreated; no other code in this class reads
	 * it.
	 */
	static Map<String, String> viewProperties = new HashMap<String, String>();
	/**
	 * Set to an empty string after the playing track is tapped again to stop it.
	 */
	static public String trackCurrentlyPlaying;
	static public MediaPlayer player;
	/**
	 * Shared with the adapter, so list position i always maps to videos[i].
	 */
	LVAVideo[] videos;

	public LVAMusicListTab() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		// onActivityCreated looks the container up by this id, so the view must already be
		// attached by then.
		relativeLayout.setId(LVAConstants.FRAGMENT_CONTAINER);
		relativeLayout.setBackgroundColor(Color.WHITE);

		return relativeLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		RelativeLayout relativeLayout = (RelativeLayout) getActivity().findViewById(LVAConstants.FRAGMENT_CONTAINER);

		LinearLayout linearLayout = new LinearLayout(getActivity());
		RelativeLayout.LayoutParams linearLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		linearLayout.setLayoutParams(linearLayoutLP);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		Log.d("BRIDENO", "LVAListViewTab onActivityCreated()");

		viewProperties = LVATabUtilities.readPropertiesFile("properties_app");

		int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
		final int screenWidth = screenSize[0];
		final int screenHeight = screenSize[1];

		// Must be read before the adapter is built, because the same array feeds it.
		videos = LVATabUtilities.readVideoVariables("tab_data_music");

		TextView header = new TextView(getActivity());
		header.setText("MUSIC");
		header.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		header.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2e2e2e")));
		header.setTextColor(Color.parseColor("#cccccc"));
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		// Header padding scales with screen height: 2.5% of 1920 px gives 48 px above and below.
		header.setPadding(0, (int) (screenHeight * 0.025), 0, (int) (screenHeight * 0.025));

		linearLayout.addView(header);

		ListView listView = new ListView(getActivity());

		Log.d("BRIDENO", "Setting listAdapter");
		LVAMusicViewArrayAdapter LVAArrayAdapter = new LVAMusicViewArrayAdapter(getActivity(), videos, screenWidth, screenHeight);
		listView.setAdapter(LVAArrayAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Starts the tapped track, stops it if it is already playing, or switches to it.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				try {
					// Only the tapped row's icon is available here.
					ImageView playingSymbol = (ImageView) view.findViewById(R.id.playingIcon);

					// The player is created on the first tap.
					if (player == null) {
						player = new MediaPlayer();

						try {
							trackCurrentlyPlaying = videos[position].getFilename();
							AssetFileDescriptor afd = getActivity().getResources().getAssets()
									.openFd(trackCurrentlyPlaying);
							player.reset();
							player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							player.prepare();
							player.start();

							playingSymbol.setVisibility(ImageView.VISIBLE);

						} catch (IOException ioe) {
							Log.d("LITTLEVIDEOAP", "LVAMusicListTab onListItemClick() IOException");
							ioe.printStackTrace();
						}

					} else {

						// Covers a track that finished or was stopped by the reset below; other
						// rows' icons are not cleared in this branch.
						if (player.isPlaying() == false) {
							try {
								trackCurrentlyPlaying = videos[position].getFilename();
								AssetFileDescriptor afd = getActivity().getResources().getAssets()
										.openFd(trackCurrentlyPlaying);
								player.reset(); // a track that finished by itself leaves the player completed
								player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								player.prepare();
								player.start();

								playingSymbol.setVisibility(ImageView.VISIBLE);

							} catch (IOException e) {
								Log.d("LITTLEVIDEOAP", "LVAMusicListTab onListItemClick() IOException");
							}
						}

						else {

							// A second tap on the playing track stops it through reset() and
							// clears the current name.
							if (trackCurrentlyPlaying.equals(videos[position].getFilename())) {
								player.reset();
								playingSymbol.setVisibility(ImageView.GONE);
								trackCurrentlyPlaying = "";
							} else {

								try {
									trackCurrentlyPlaying = videos[position].getFilename();
									AssetFileDescriptor afd = getActivity().getResources().getAssets()
											.openFd(trackCurrentlyPlaying);
									player.reset();
									player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
									player.prepare();
									player.start();

									// Icons are cleared before the tapped row's is shown, so the
									// new one stays visible.
									hideAllPlayingSymbols((ListView) parent);

									playingSymbol.setVisibility(ImageView.VISIBLE);

								} catch (IOException e) {
									Log.d("LITTLEVIDEOAP", "LVAMusicListTab onListItemClick() IOException");
								}

							}
						}
					}
				} catch (IllegalStateException e) {

					// On an IllegalStateException the player is released and replaced, and the
					// tapped track starts on the new one.
					try {
						player.release();
						player = new MediaPlayer();
						ImageView playingSymbol = (ImageView) view.findViewById(R.id.playingIcon);
						trackCurrentlyPlaying = videos[position].getFilename();
						AssetFileDescriptor afd = getActivity().getResources().getAssets().openFd(trackCurrentlyPlaying);
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						player.prepare();
						player.start();

						hideAllPlayingSymbols((ListView) parent);
						playingSymbol.setVisibility(ImageView.VISIBLE);
					} catch (IOException t) {
						Log.d("LITTLEVIDEOAP", "LVAMusicListTab onListItemClick() IOException");
					}

				}

			}

		});
		linearLayout.addView(listView);
		relativeLayout.addView(linearLayout);
	}

	/**
	 * Only rows currently attached to the list are visited; a row lacking a playingIcon view
	 * throws the caught NullPointerException and is skipped.
	 */
	public void hideAllPlayingSymbols(ListView listView) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			try {
				View element = listView.getChildAt(i);
				ImageView playingSymbol = (ImageView) element.findViewById(R.id.playingIcon);
				playingSymbol.setVisibility(ImageView.GONE);
			} catch (NullPointerException e) {

			}
		}
	}

	/**
	 * This tab does nothing with button touches.
	 */
	public void processButtonTouch(String buttonTouched) {
	}

}
