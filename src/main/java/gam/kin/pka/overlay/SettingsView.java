package gam.kin.pka.overlay;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.cardgame.AppUtils;
import app.game.widgets.GameControls;
import app.game.widgets.PreviewView;
import app.game.widgets.SelectorView;
import app.game.widgets.SliderView;

/**
 * Creates the settings page UI
 */
public final class SettingsView extends BaseScreen {
	
	// view references
	private GameControls playersChoice, levelChoice, sortingChoice, connectionChoice;
	private SelectorView selector;
	private PreviewView previewView;
	private SliderView speedSlider, gameTypeSlider;
	
	/**
	 * Creates the settings page
	 */
	public SettingsView() {
		
		// initialize
		super(1);
		
		// A failure here is logged and leaves later fields null, which is why refresh checks each
		// one.
		try {
			
			// initialize dimensions for scroll view
			final float viewWidth = this.getWidth();
			final float viewHeight = this.getHeight();
			final float unit = viewWidth / 9f;
			// One unit of margin is left on each side. For example, a width of 900 gives a
			// 700-wide scroll area.
			final float scrollWidth = viewWidth - ( unit * 2f );
			// The height leaves one unit above and half a unit below.
			final float scrollHeight = (float) ( viewHeight - ( unit * 1.5d ) );
			
			// create vertical scroll layout
			final LinearLayout layout = AppUtils.createLinearLayout(AppUtils.createScrollView(this, unit, unit, scrollWidth, scrollHeight), scrollWidth, true);
			
			// create settings views
			AppUtils.createGameControls(layout, scrollWidth, AppUtils.buttonSize * 1.2f, 1);
			this.playersChoice = AppUtils.createGameControls(layout, scrollWidth, AppUtils.buttonSize * 1.2f, 2);
			this.levelChoice = AppUtils.createGameControls(layout, scrollWidth, AppUtils.buttonSize * 1.2f, 3);
			this.sortingChoice = AppUtils.createGameControls(layout, scrollWidth, AppUtils.buttonSize * 1.2f, 4);
			// The last badge is twice the usual height, and its state is applied on confirm.
			this.connectionChoice = AppUtils.createGameControls(layout, scrollWidth, AppUtils.buttonSize * 2f, 5);
			
			// add preview
			this.previewView = new PreviewView(unit * 7f, unit * 3f);
			layout.addView(this.previewView);
			
			// add selector relative layout
			final RelativeLayout subLayout = AppUtils.createRelativeLayout(layout, unit * 7f, ( unit * 3f ) - ( AppUtils.buttonSize / 5f ), false);
			// add first selector part to subLayout
			AppUtils.createSelectorView(subLayout, 0f, ( unit * 3f ) - ( AppUtils.buttonSize / 5f ), ( unit * 3f ) - ( AppUtils.buttonSize / 5f ), 1);
			
			// add selector
			this.selector = AppUtils.createSelectorView(subLayout, unit * 3f, unit * 4f, ( unit * 3f ) - ( AppUtils.buttonSize / 5f ), 2);
			
			// add space separator
			AppUtils.createHorizontalLayout(layout, AppUtils.buttonSize);
			
			// add sliders
			this.speedSlider = new SliderView(unit * 7f, unit * 3f, 1);
			layout.addView(this.speedSlider);
			
			// add space separator
			AppUtils.createHorizontalLayout(layout, 2f * AppUtils.density);
			
			this.gameTypeSlider = new SliderView(unit * 7f, unit * 3f, 2);
			layout.addView(this.gameTypeSlider);
			
		}
		catch (final Throwable e) {
			AppUtils.logDebug("dO_", e.getMessage());
		}
		
	}
	
	// on button click
	@Override
	public void onButtonClick(final View src, final int id) {
		
		try {
			
			// Only id 3 applies the settings. Other ids are ignored.
			if ( id == 3 ) {
				
				// get selected tag, show a message if none is selected
				// An empty selection leaves the stored tag as it was.
				if ( this.previewView.getDeviceTag().length() == 0 ) {
					AppUtils.showToast(49, Toast.LENGTH_LONG);
					return;
				}
				AppUtils.playerName = this.previewView.getDeviceTag();
				
				// load background(s)
				AppUtils.loadBackground(this.getContext().getResources());
				
				// store button choice and reload bitmap if something new
				if ( AppUtils.cardSetIndex != this.selector.selectedIndex && this.selector.selectedIndex >= 0 && this.selector.selectedIndex < 3 ) {
					// store button choice, force reloading next time card requests it
					AppUtils.cardSetIndex = this.selector.selectedIndex;
					AppUtils.loadCardBack(this.getContext().getResources());
					// This assumes at least 36 cards. A shorter array throws into the catch below,
					// which skips openGameType.
					for (int i = 0; i < 36; i++) {
						AppUtils.cards[i].setBitmap(null);
					}
				}
				
				// apply the state of the last choice
				AppUtils.rootView.openGameType(this.connectionChoice.getButtonState());
				
			}
			
		}
		catch (final Throwable e) {
			AppUtils.logDebug("dO_B", e.getMessage());
		}
		
	}
	
	// override the refresh method
	@Override
	public void refresh() {
		
		try {
			
			if ( this.playersChoice != null ) {
				this.playersChoice.refresh();
			}
			if ( this.levelChoice != null ) {
				this.levelChoice.refresh();
			}
			if ( this.sortingChoice != null ) {
				this.sortingChoice.refresh();
			}
			if ( this.connectionChoice != null ) {
				this.connectionChoice.refresh();
			}
			if ( this.previewView != null ) {
				this.previewView.invalidate();
			}
			if ( this.speedSlider != null ) {
				this.speedSlider.update();
			}
			if ( this.gameTypeSlider != null ) {
				this.gameTypeSlider.update();
			}
			
		}
		catch (final Throwable e) {
			AppUtils.logDebug("dO_I", e.getMessage());
		}
		
	}
}
