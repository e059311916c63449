/*
 * Decides whether the web pages load from the APK's bundled assets or from a copy unpacked into
 * the app's private files directory, and performs that copy behind a loading screen when it is
 * needed. initApplication chooses the path: when hasJNIBug is set and neither the stored
 * preference nor a version marker file matches the current build_time integer, it shows a progress
 * layout and runs CopyAssetsTask on a worker thread; otherwise it runs the startup runnable at
 * once. The task's finish method sets hasJNIBug, which getPageUrl reads later to choose between
 * the two URL roots. The preference "jniBugSetting" and the marker "_version_<n>.gp" together
 * record what has been unpacked.
 */
package uk.co.peldevik.curators;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.privora.paradise.GPAppActivity;
import com.privora.paradise.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import uk.co.peldevik.ext.EnhancedActivity;

public class JNICurator {
	
	private ProgressBar progressBar = null;
	private RelativeLayout splash = null;
	private int current_splash_drawable;
	private TextView progressText = null;
	private boolean hasJNIBug = false;
	/**
	 * appVersion holds the build_time integer, which names the marker file. assetCount becomes the
	 * progress bar's maximum.
	 */
	private int assetCount = 0,
				appVersion = 0;
	
	public JNICurator(GPAppActivity app) {
		
	}
	
	public void initApplication(final GPAppActivity app){
		// Clearing the view references stops onConfigurationChanged from touching the splash after
		// startup, and then control passes to app.afterCreate.
		Runnable toRun = new Runnable() {
			@Override
			public void run() {
				splash = null;
				progressBar = null;
				progressText = null;
				app.afterCreate();
			}
		};
		if(hasJNIBug){
			appVersion = app.getResources().getInteger(R.integer.build_time);
			SharedPreferences updatePrefs = PreferenceManager.getDefaultSharedPreferences(app);
			// The preference defaults to 0. When it equals appVersion, the user chose Ignore for
			// this build, so copying is skipped and pages come from assets.
			int userVersion = updatePrefs.getInt("jniBugSetting", 0);
			if(userVersion != appVersion){
				String targetPath = app.getFilesDir().getPath()+"/app";
				File versionFile = new File(targetPath+"/_version_"+appVersion+".gp");
				// The marker exists only after a full copy of this build. For example, build_time
				// 42 is checked as app/_version_42.gp; if it is present, pages load from the files
				// directory with no copy.
				if (!versionFile.exists()) {
					app.setContentView(R.layout.loading_interstitial);
					splash = app.findViewById(R.id.loading_interstitial);
					manageSplashDrawable(app);
					progressBar = app.findViewById(R.id.loading_interstitial_bar);
					progressBar.setProgress(0);
					progressBar.setMax(assetCount);
					progressText = app.findViewById(R.id.loading_interstitial_text);
					progressText.setText("Preparing");
					CopyAssetsTask asset = new CopyAssetsTask(app, toRun);
					Thread assetThread = new Thread(asset);
					assetThread.start();
					// Returning here keeps toRun from running twice, because the task runs it
					// through finish.
					return;
				}
			}else{
				hasJNIBug = false;
			}
		}
		app.runOnUiThread(toRun);
	}
	
	private void manageSplashDrawable(AppCompatActivity ctx){
		int target_drawable = EnhancedActivity.getSplashDrawable(ctx);
		// The background is reset only when the resource returned for the current configuration
		// differs, such as after a rotation.
		if(target_drawable != current_splash_drawable){
			splash.setBackgroundResource(target_drawable);
			current_splash_drawable = target_drawable;
		}
	}
	
	public void onConfigurationChanged(final AppCompatActivity context, Configuration newConfig) {
		// This acts only while the splash is showing, since toRun clears splash.
		if(hasJNIBug && splash != null){
			context.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					manageSplashDrawable(context);	
				}
			});
		}
	}
	
	public String getPageUrl(AppCompatActivity app, UICurator.PageReference page){
		String url = null;
		switch(page){
			case INDEX:
				url = hasJNIBug ? "file:///"+app.getFilesDir().getPath()+"/app/www/index.html" : "file:///android_asset/www/index.html";
				break;
			case BLANK:
				url = hasJNIBug ? "file:///"+app.getFilesDir().getPath()+"/app/www/platforms/shared/blank.html" : "file:///android_asset/www/platforms/shared/blank.html";
				break;
			case COMMS:
				url = hasJNIBug ? "file:///"+app.getFilesDir().getPath()+"/app/www/platforms/shared/comms-pane/pane.html" : "file:///android_asset/www/platforms/shared/comms-pane/pane.html";
				break;
			case GAME:
				url = hasJNIBug ? "file:///"+app.getFilesDir().getPath()+"/app/www/game.html" : "file:///android_asset/www/game.html";
				break;
		}
		return url;
	}
	
	public static void erase(Context context) {
		File dir = new File(context.getFilesDir().getPath()+"/app");

		if (dir.isDirectory()){
			deleteDir(dir);
		}
	}
	
	/**
	 * Deletes depth-first and stops at the first child that fails, returning false and leaving the
	 * remaining entries in place. A plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0,len=children.length; i < len; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return dir.delete();
	}
	
	/**
	 * Runs on a worker thread and holds the activity only weakly, so the copy does not keep it
	 * alive.
	 */
	private class CopyAssetsTask implements Runnable {
		
		private int progress = 0;
		private final WeakReference<AppCompatActivity> ctx;
		private final Runnable done;

		public CopyAssetsTask(AppCompatActivity activity, Runnable onDone) {
			ctx = new WeakReference<AppCompatActivity>(activity);
			done = onDone;
		}

		@Override
		public void run() {
			if(ctx!=null){
				final AppCompatActivity activity = ctx.get();
				try {
					// Erasing first keeps files from an older build from mixing with this copy.
					erase(activity);
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(progressText != null){
								progressText.setText("Unpacking");
							}
						}
					});
					String targetPath = activity.getFilesDir().getPath()+"/app";
					AssetManager assets = activity.getAssets();
					for(String asset : assets.list("")){
						copyAssetFolder(assets, asset, targetPath+"/"+asset);
					}
					// The marker is written only after every asset has copied, so an interrupted
					// copy leaves no marker and is redone on the next launch.
					File versionFile = new File(targetPath+"/_version_"+appVersion+".gp");
					versionFile.createNewFile();
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(progressText != null){
								progressText.setText("Loading");
							}
						}
					});
					finish(true);
				} catch (IOException e) {
					final AlertDialog.Builder prompt = new AlertDialog.Builder(activity, R.style.AppDialogTheme);
					// Clean up so there is no partial version in place
					Thread eraseThread = new Thread(new Runnable() {
						@Override
						public void run() {
							erase(activity);
						}
					});
					eraseThread.start();
					prompt.setTitle("Install Error");
					prompt.setMessage("Low storage - Please free up some space or you may experience bad performance during prolonged play.");
					prompt.setPositiveButton("OK", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish(false);
						}
					});
					SharedPreferences updatePrefs = PreferenceManager.getDefaultSharedPreferences(activity);
					final SharedPreferences.Editor editor = updatePrefs.edit();
					int userVersion = updatePrefs.getInt("jniBugSetting", 0);
					// On the first failure the preference goes from 0 to 1 and only OK is offered.
					// The next launch still copies, because 1 differs from appVersion. If that
					// copy fails too, Ignore appears, and choosing it stores appVersion so the
					// check in initApplication skips copying for this build.
					if(userVersion != 0){
						prompt.setNegativeButton("Ignore", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								editor.putInt("jniBugSetting", appVersion);
								editor.commit();
								dialog.dismiss();
								finish(false);
							}
						});
					}else{
						editor.putInt("jniBugSetting", 1);
						editor.commit();
					}
					// Dialogs must be shown on the UI thread, while this catch runs on the worker.
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							prompt.create().show();
						}
					});
				}
			}
		}
		
		public void finish(boolean jniOverride){
			if(ctx!=null){
				AppCompatActivity activity = ctx.get();
				// If the activity has been collected, or there is no callback, nothing runs and
				// hasJNIBug keeps its value.
				if (done != null && activity != null)
				{
					hasJNIBug = jniOverride;
					activity.runOnUiThread(done);
				}
			}
		}
		
		public void copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) throws IOException {
		    final int BUFFER = 2048;
		    InputStream in = null;
		    OutputStream out = null;
		    boolean isDirectory = false;
		    // open() fails for asset directories
		    try{
		        in = assetManager.open(fromAssetPath);
		    }catch(FileNotFoundException e){
		        isDirectory = true;
		    }
		    // The target mirrors the asset path under app, as a file or as a directory.
		    File dir = new File(toPath);
		    if(!isDirectory){
		        byte[] buffer = new byte[BUFFER];
		        int length = 0;
		        try{
		            out = new FileOutputStream(dir);
		            // Copies in 2048-byte chunks. The finally block closes both streams even on
		            // failure, and the exception then reaches the catch in run.
		            while((length = in.read(buffer, 0, BUFFER)) != -1){
		                out.write(buffer, 0, length);
		            }
		        }finally{
		            in.close();
		            if(out != null){
		                out.close();
		            }
		        }
		        // progress counts copied files, not bytes. Directories do not add to it.
		        progress++;
		    }else{
		        // mkdirs also creates missing parents, including the app root on first use.
		        if (!dir.exists()){
		            dir.mkdirs();
		        }
		        for (String file : assetManager.list(fromAssetPath)){
		            copyAssetFolder(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
		        }
		    }
		    if(progressBar != null){
		    	progressBar.setProgress(progress);
		    }
		}
	}
}
