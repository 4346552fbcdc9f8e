/*
 * Stand-in for the mediba ad SDK's MasAdView, which can't be had here. It is a plain view with the
 * members the app calls: it stays hidden until start() and then shows its placeholder colour. No
 * ad is fetched.
 */
package mediba.ad.sdk.android.openx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MasAdView extends View {

	private String auid;

	public MasAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(INVISIBLE);
	}

	public void setAuid(String auid) {
		this.auid = auid;
	}

	/** Shows the ad space, as the SDK does once its ad for the unit id is loaded. */
	public void start() {
		if (auid != null) {
			setVisibility(VISIBLE);
		}
	}
}
