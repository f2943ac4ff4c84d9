package com.fyber.ads.videos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for Fyber's rewarded-video screen, which the SDK's library manifest brings into the app:
 * a plain screen that says it is the rewarded video, with a Close button that stands for the
 * video's end. Closing it ends with ENGAGEMENT_STATUS = CLOSE_FINISHED; leaving it early with Back
 * ends with CLOSE_ABORTED.
 */
public class RewardedVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("Rewarded video");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                end("CLOSE_FINISHED");
            }
        });
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(Color.rgb(0x20, 0x20, 0x60));
        screen.addView(title);
        screen.addView(close);
        setContentView(screen);
    }

    @Override
    public void onBackPressed() {
        end("CLOSE_ABORTED");
    }

    private void end(String status) {
        setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", status));
        finish();
    }
}
