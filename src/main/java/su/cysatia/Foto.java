/*
 * Shows one stored JPEG in a WebView with built-in zoom controls; the Cancel button only finishes
 * the activity. The POSTID and TVRKD extras pick the app-private directory FOTO plus POSTID and,
 * inside it, the file F plus TVRKD plus .jpg.
 */
package su.cysatia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;

public class Foto extends Activity {
    private Context _cont;
    private Button Cancel;
    private int tvrkd = 0;
    private int PostId = 0;
    private WebView  ImgView = null;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _cont = this;
        setContentView(R.layout.foto);

        Cancel = (Button) findViewById(R.id.BttnCancel);
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        ImgView = (WebView)findViewById(R.id.imgView);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            PostId = extras.getInt("POSTID");
            tvrkd = extras.getInt("TVRKD");
        }
        // Missing extras leave both ids at 0. For POSTID 7 and TVRKD 1234, this loads F1234.jpg
        // from the directory getDir returns for FOTO7, creating that directory if it is absent.
        File  location = _cont.getDir("FOTO" + Integer.toString(PostId), Context.MODE_PRIVATE);
        File ImgFile = new File(location, "F" + Integer.toString(tvrkd) + ".jpg");
        ImgView.getSettings().setBuiltInZoomControls(true);
        ImgView.loadUrl("file://" + ImgFile.getAbsolutePath());
    }
}
