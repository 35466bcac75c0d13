/*
 * Whatever broadcast arrives, it logs, shows a short Closing toast and stops the music playback
 * service, ignoring the intent's contents.
 */
package aj.jair.music.receiver;

import aj.jair.music.MusicPlaybackService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class SleepReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w("AJ","Stop");
		Toast.makeText(context, "Closing", Toast.LENGTH_SHORT).show();
		Intent stop = new Intent(context, MusicPlaybackService.class);
		context.stopService(stop);
	}

}
