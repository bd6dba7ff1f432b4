/*
 * Robolectric tests of ImageLoader's order of network, memory and disk cache, and of a download
 * cut short. A one-shot local socket server sends a chunked PNG response that stops partway. The
 * test then checks that the images cache directory stays empty.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.raltenex.znsign.R;
import com.zaltetro.lib.image.cache.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageLoaderTest extends PartnerTest {
	private static Bitmap shown(ImageView v) {
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/** A download cut short leaves no file in the disk cache that a later load would take as the picture. */
	@Test
	public void cutDownloadLeavesNoFile() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads request headers up to the blank line before replying.
					while (!in.readLine().isEmpty()) {
					}
					// Announces a chunk of hex 400, which is 1024 bytes, then sends only 100 bytes
					// of a PNG and closes, so the body is incomplete.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
					s.getOutputStream().write(png(plain(150)), 0, 100);
				} catch (Exception e) {
				}
			}).start();
			Activity a = Robolectric.buildActivity(Activity.class).setup().get();
			ImageView v = new ImageView(a);
			new ImageLoader(a).display("http://127.0.0.1:" + server.getLocalPort() + "/cut.png", v, false);
			await(() -> v.getDrawable() != null);
			assertEquals(0, new File(app.getCacheDir(), "images").listFiles().length);
		}
	}

	@Test
	public void networkThenMemoryThenDisk() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String url = app.getString(R.string.service_url) + "/"
				+ server("/signapi?action=getmyschool&userid=901").getJSONObject("school").getString("logo");
		File dir = new File(app.getCacheDir(), "images");
		ImageLoader loader = new ImageLoader(a);
		ImageView v1 = new ImageView(a), v2 = new ImageView(a), v3 = new ImageView(a);
		// With true and nothing cached, nothing is shown and no file is written, so that flag
		// keeps this call from loading over the network.
		loader.display(url, v1, true);
		settle(300);
		assertNull(v1.getDrawable());
		assertEquals(0, dir.listFiles().length);

		loader.display(url, v1, false);
		await(() -> shown(v1) != null);
		Bitmap net = shown(v1);
		assertEquals(120, net.getWidth());
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		// Overwriting the cached file with a 150-pixel picture tells the sources apart. The same
		// loader still returns the 120-pixel bitmap from memory, while a new loader has no memory
		// and reads the disk.
		java.nio.file.Files.write(files[0].toPath(), png(plain(150)));
		loader.display(url, v2, true);
		assertSame(net, shown(v2));

		ImageLoader fresh = new ImageLoader(a);
		fresh.display(url, v3, true);
		assertNull(v3.getDrawable());
		fresh.display(url, v3, false);
		await(() -> shown(v3) != null);
		assertEquals(150, shown(v3).getWidth());
	}
}
