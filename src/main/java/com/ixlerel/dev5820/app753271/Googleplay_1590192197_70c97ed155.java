package com.ixlerel.dev5820.app753271;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1590192197_70c97ed155 {
    public void runIntent(Context context) {
        String data = context.getApplicationContext().getResources().getString(R.string.Googleplay_1590192197_70c97ed155_sublink);

        // Pick the store to open the link in
		if (MarketHelper.isAmazon()) {
			// Amazon market
			String linkSuffix = MarketHelper.extractAppId(data);
			// An empty ID opens nothing and shows a toast instead.
			if (linkSuffix.length() > 0) {
				final String click = "amzn://apps/" + linkSuffix;
				final String open = "http://www.amazon.com/gp/mas/dl/" + linkSuffix;
				MarketHelper.openLink(context, click, open);
				// track open app event
				Analytics.trackEvent("Market", click, null);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isSamsung()) {
			String linkSuffix = MarketHelper.resolveSamsungId(context, data);
			// If no Samsung link resolves, nothing opens and no toast is shown.
			if (linkSuffix != null && !linkSuffix.equals("")) {
				MarketHelper.openLink(context, linkSuffix, linkSuffix);
				// track open app event
				Analytics.trackEvent("Market", linkSuffix, null);
			}
		} else {
			// Google market
			final String click = "market://" + data;

			String open = "http://play.google.com/store/";
			if (data.startsWith("details?") || data.startsWith("developer?")) {
				open += "apps/";
			} else if (data.startsWith("dev?")) {
				open = "https://play.google.com/store/apps/";
			}
			open += data;

			MarketHelper.openLink(context, click, open);
			// track open app event
			Analytics.trackEvent("Market", click, null);
		}
	}
}
