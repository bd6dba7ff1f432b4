/*
 * Exercises the school picture grid opened from the partner hub. It adds pictures from the gallery
 * and the camera, views them large, deletes one locally, uploads, and deletes an uploaded picture
 * on the server. The grid always ends with an add cell, so its count is the number of pictures
 * plus one. On a picture cell, the sheet's camera button opens the large view and its gallery
 * button deletes, as tap uses them.
 */
package com.raltenex.znsign.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.raltenex.znsign.PublicActivity;
import com.raltenex.znsign.R;

import org.junit.Test;

public class PicturesTest extends PartnerTest {
	private GridView grid;

	/**
	 * Clicks the grid cell at this position, then the given button of the sheet it opens.
	 */
	private void tap(int position, int button) {
		grid.performItemClick(null, position, position);
		sheet(button);
	}

	/** The grid's add cell (gallery, camera), view large with its counter, delete local and on the server, upload. */
	@Test
	public void addViewLargeDeleteAndUpload() throws Exception {
		int school = ownSchool(0);
		click(hub(), R.id.hzjx_pics);
		Activity pics = next();
		grid = pics.findViewById(R.id.picgridview);
		assertEquals(1, grid.getAdapter().getCount());
		click(pics, R.id.piclist_upload);
		assertEquals("您尚未选择图片", toast());

		// The add cell starts at 0. After one picture it moves to 1, so the second add taps
		// position 1.
		grid.performItemClick(null, 0, 0);
		assertEquals(6, photo(pics, false, plain(300)));
		grid.performItemClick(null, 1, 1);
		assertEquals(7, photo(pics, true, plain(240)));
		assertEquals(3, grid.getAdapter().getCount());
		// The gallery picture's width comes from the size hints, the camera's from the decoded PNG
		// file.
		assertEquals(300, sp.piclistarr.get(0).getImgbt().getWidth());
		assertEquals(240, sp.piclistarr.get(1).getImgbt().getWidth());

		tap(0, R.id.photo_camer);
		Activity big = next();
		assertEquals("1/2", text(big, R.id.imagenum));
		View pages = big.findViewById(R.id.image_scrollview);
		// A drag from right to left across the pager moves it to the second picture, and the
		// counter follows.
		drag(pages, pages.getWidth() - 10, 50, 10, 50);
		assertEquals("2/2", text(big, R.id.imagenum));

		tap(1, R.id.photo_pic);
		assertEquals(2, grid.getAdapter().getCount());
		click(pics, R.id.piclist_upload);
		// A finished upload clears sp.piclistarr and sets sp.isreflushhezuo, leaving only the add
		// cell.
		await(() -> sp.isreflushhezuo && sp.piclistarr.isEmpty() && grid.getAdapter().getCount() == 1);
		String path = mySchool().getString("piclist");
		// The stored path carries the school id followed by an underscore, digits and an
		// extension.
		assertTrue(path, path.matches("upload/school/s" + school + "_\\d+\\.\\w+"));

		PublicActivity hub = open("hezuo");
		await(() -> sp.hezuoer != null && sp.hezuoer.getPiclist().equals(path));
		click(hub, R.id.hzjx_pics);
		pics = next();
		grid = pics.findViewById(R.id.picgridview);
		// When the list is reopened, the uploaded picture's URL is the service URL plus the stored
		// path.
		assertEquals(sp.getString(R.string.service_url) + "/" + path, sp.piclistarr.get(0).getNeturl());
		tap(0, R.id.photo_pic);
		await(() -> grid.getAdapter().getCount() == 1);
		// Deleting the only uploaded picture empties the server's piclist.
		assertEquals("", mySchool().getString("piclist"));
	}
}
