package com.fenritec.bwt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads images by URL and caches them in the caller's map, keyed by URL. The map is written
 * from worker threads.
 */
@SuppressWarnings("unused")
public class MyPictureLoader {
	
	// Tableau de stockage des images
	private final Map<String, Drawable> drawableMap;
	
	
	/**
	 * Constructeur de la classe
	 * @param c Le context de l'application
	 * @param drawMap Le tableau des images
	 */
	public MyPictureLoader(Context c, Map<String, Drawable> drawMap){
		drawableMap = drawMap;
	}

	/**
	 * Télécharger l'image STRING dans un DRAWABLE
	 * @param urlString L'url de l'image au format String
	 * @return Le Drawable
	 */
	public Drawable fetchDrawable(String urlString, boolean hiQ) {
		
		Drawable drawable = null;
		
		// Si on contient déjà l'image dans la collection
		if (drawableMap.containsKey(urlString)) {
			drawable = drawableMap.get(urlString);
		} else {
		    try {
		        InputStream is = fetch(urlString);
		        
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        
		        // En basse qualité, on prépare une réduction de taille
		        if(!hiQ) {
			        options.inSampleSize = 5;
		        }

	        	// CHARGEMENT DE L'IMAGE
	        	Bitmap preview_bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is), null, options);
		        Drawable loaded = new BitmapDrawable(preview_bitmap);
		        // Stockage
		        drawableMap.put(urlString, loaded);
		        
		       is.close();
		       drawable = loaded;
		    } catch (MalformedURLException e) {  
		    } catch (IOException e) {
		    } catch (OutOfMemoryError e) {
		    }
		}
		return drawable;
	}
	
	
	
	/**
	 * Télécharger l'image STRING dans un DRAWABLE PROCESS BACKGROUND + HANDLE
	 * @param urlString L'url de l'image au format String
	 */
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView, final RelativeLayout rlBack, final boolean hiQ) {
		
		if (urlString!=null) {
			if (!"".equals(urlString)) {
			
				// On affiche une image par défaut si celle-ci existe mais n'a pas encore son URI définie
				if (!urlString.isEmpty()) {
					imageView.setImageURI( Uri.parse( urlString ) );
					if (rlBack!=null){
						rlBack.setBackgroundColor(Color.WHITE);
					}
				}
			
				// The Handler binds to the calling thread's looper, so handleMessage runs there.
				// Call this from the UI thread.
				final Handler handler = new Handler() {
			        @Override
			        public void handleMessage(Message message) {
			        	// seulement si l'image est dans le bon imageView
			        	if (imageView.getTag() == urlString) {
			        		imageView.setImageDrawable((Drawable) message.obj);
				            if (rlBack!=null){
				            	rlBack.setBackgroundColor(Color.WHITE);
				            }
			        	}
			        }
			    };
			    Thread thread = new Thread() {
		            @Override
		            public void run() {
		                // A failed download posts null, which clears the ImageView when the tag
		                // still matches.
		                Drawable drawable = fetchDrawable(urlString, hiQ);
		                Message message = handler.obtainMessage(1, drawable);
		                handler.sendMessage(message);
		            }
		        };
		        thread.start();
			}
		}
	  }
	
	
	/**
	 * Ouvrir une connexion HTTP pour récupérer une image
	 * @param urlString L'url de l'image
	 * @return Le flux de l'image
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		return response.getEntity().getContent();
	}
	
	
	
	/**
	 * skip() loops until n bytes are skipped. When the wrapped skip returns 0, it reads one byte
	 * to make progress. It returns less than n only at EOF.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
	  					  int by = read();
	  					  if (by < 0) {
	  						  break;  // we reached EOF
	  					  } else {
	  						  bytesSkipped = 1; // we read one byte
	  					  }
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

}
