/*
 * Backs up the app's database by copying posAndroid.db from the app's database path to a file
 * named by getFilename at the root of external storage. The copy runs inside exportTask. Its
 * outcome goes to messageHandler as a Bundle with "msg", "title" and "success", and that Bundle is
 * built on the handler's thread.
 */
package com.valvavik.pss.io.output;

import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.valvavik.pss.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DBView extends DbExportActivity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.setupActivity(savedInstanceState, "db");
      titleView = (TextView) findViewById(R.id.title);
      startButton = (Button) findViewById(R.id.start);
      titleView.setText(R.string.backup_db);
      startButton.setText(R.string.backup_db);
      exportTask = new Runnable() {
         @Override
         public final void run() {
            FileInputStream in = null;
            FileOutputStream out = null;

            try {
               in = new FileInputStream(getDatabasePath("posAndroid.db"));
               // getFilename is the bare file name, so the storage root is put in front of it.
               out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + getFilename());
               FileChannel sourceFile = in.getChannel();
               FileChannel destinationFile = out.getChannel();
               // Copies the whole source in one transfer, from position 0 for sourceFile.size()
               // bytes, into the start of the new file.
               destinationFile.transferFrom(sourceFile, 0L, sourceFile.size());
               // Closes the channels and then the streams. The finally block closes the streams
               // again, which has no effect on a closed stream but covers a failure partway
               // through the copy.
               sourceFile.close();
               destinationFile.close();
               in.close();
               out.close();
            } catch (IOException e) {
               messageHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Bundle msgBundle = new Bundle();
                     msgBundle.putString("msg", e.getMessage());
                     msgBundle.putString("title", getString(R.string.error));
                     msgBundle.putBoolean("success", false);
                     Message result = new Message();
                     result.setData(msgBundle);
                     messageHandler.handleMessage(result);
                  }
               });
               // Returning here skips the success post below, though the finally block still runs
               // first.
               return;
            } finally {
               try {
                  if (in != null) {
                     in.close();
                  }

                  if (out != null) {
                     out.close();
                  }
               } catch (IOException copyFailure) {
                  // A failure while closing is dropped, so the outcome already decided stands.
                  ;
               }
            }

            // Reached only when the copy finished; the message names the backup file on a second
            // line.
            messageHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Bundle msgBundle = new Bundle();
                  msgBundle.putString("msg", getString(R.string.export_finished_msg) + "\n" + getFilename());
                  msgBundle.putString("title", getString(R.string.success));
                  msgBundle.putBoolean("success", true);
                  Message result = new Message();
                  result.setData(msgBundle);
                  messageHandler.handleMessage(result);
               }
            });
         }
      };
   }
}
