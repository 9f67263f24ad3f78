/*
 * Shows a splash layout and then opens the home screen once read access to external storage is
 * available. On Android M and later, if that access is not yet granted, it requests read and write
 * storage permissions. A grant opens the home screen at once, while a denial shows a dialog
 * offering to ask again or to quit.
 */
package com.music.library.manager.musicaf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.music.library.manager.musicaf.media.ViewUtils;

public class SplashActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.applyOrientation(this);

        setContentView(R.layout.activity_splash);

        // Before Android M, permissions are granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Already granted: the home screen opens after a 300 ms delay.
                proceedAfterDelay();
            } else {
                requestStoragePermission();
            }
        } else {
            proceedAfterDelay();
        }

    }

    private void requestStoragePermission() {

        // Both permissions are requested together under request code 502, which
        // onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, 502);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 502) {
            // Only the first result, for READ_EXTERNAL_STORAGE, decides; an empty array, as from
            // an interrupted request, counts as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                launchHome();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(getString(R.string.app_name) + " requires external storage permission to read music files.")
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // OK asks again, so a further denial brings back this same dialog.
                                requestStoragePermission();

                            }
                        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(SplashActivity.this, getString(R.string.app_name) + " cannot work without this permission, exiting application.",
                                Toast.LENGTH_SHORT).show();
                        // Cancel shows a toast and closes the splash without opening the home
                        // screen.
                        finish();
                    }
                }).create().show();
            }

        }
    }

    private void launchHome() {
        Intent i = new Intent(this, MusicaHomeActivity.class);
        // SINGLE_TOP reuses a home activity already on top instead of stacking a second one;
        // finish keeps the splash off the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    private void proceedAfterDelay() {
        // The Handler is created on the main thread, so launchHome runs there after 300 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                launchHome();
            }
        }, 300);
    }
}
