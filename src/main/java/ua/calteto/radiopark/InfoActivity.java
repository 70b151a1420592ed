package ua.calteto.radiopark;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class InfoActivity extends Activity implements View.OnClickListener{
    private Button btnEmail;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_avtivity);
        ChannelData currChannel = ((AppCore) getApplicationContext()).
                getChannels().get(PlayerService.currentChannelNum);
        // Forces the window to fill the screen in both directions.
        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        btnEmail = (Button) findViewById(R.id.email_second);
        btnEmail.setOnClickListener(this);
        TextView infoText = (TextView)findViewById(R.id.info);
        infoText.setText(currChannel.getDescription());
        TextView copyright = (TextView)findViewById(R.id.copyright_notice);
        copyright.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_second:
                Intent info = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("mailto:" + getString(R.string.brand_email)));
                startActivity(info);
                break;
            case R.id.copyright_notice:
                Intent copyright = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.radiotochka_website)));
                startActivity(copyright);
                break;
            // Clicks from any other view are ignored.
            default:
                break;
        }
    }
}
