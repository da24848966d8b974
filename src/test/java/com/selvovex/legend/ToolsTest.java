/*
 * Builds the web page and player screens straight from intents, with no device: the page must take
 * its title and URL from the extras, hide its spinner once loaded, load followed links itself and
 * slide out on back; the player must start the tutorial video.
 */
package com.selvovex.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.selvovex.legend.utils.Constants;
import com.selvovex.legend.vcs.tools.PlayerActivity;
import com.selvovex.legend.vcs.tools.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class ToolsTest extends LegendTestBase {

    @Test
    public void webPageLoadsWithItsTitleKeepsLinksAndSlidesOut() {
        Intent intent = new Intent().putExtra("url", Constants.termsOfUseURL).putExtra("title", "Terms of Use");
        // Built with Robolectric directly rather than through the base's start, so this screen is
        // not in its screens map and the @After does not take it down.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The spinner is taken as the first ProgressBar in a depth-first walk of the container.
        ProgressBar spinner = (ProgressBar) views(page.findViewById(R.id.container)).stream()
                .filter(v -> v instanceof ProgressBar).findFirst().get();
        assertEquals("Terms of Use", page.getTitle().toString());
        assertEquals(Constants.termsOfUseURL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, Constants.termsOfUseURL);
        assertEquals(View.GONE, spinner.getVisibility());
        // Returning true means the client has taken the link, and the assertion after it shows the
        // link was loaded in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, Constants.privacyPolicyURL));
        assertEquals(Constants.privacyPolicyURL, shadowOf(web).getLastLoadedUrl());

        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(R.animator.activity_left_to_right, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void playerPlaysTheTutorialVideo() {
        PlayerActivity player = buildActivity(PlayerActivity.class);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(Constants.tutorialVideoURL, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
