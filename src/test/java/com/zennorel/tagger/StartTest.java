package com.zennorel.tagger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.zennorel.tagger.trial.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void browseListsTheStorageFolderWithFoldersFirst() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		Fixtures.mp3(storage, "a.mp3");
		new File(storage, "z folder").mkdirs();

		Start start = Robolectric.buildActivity(Start.class).setup().get();
		start.findViewById(R.id.browse).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(FileChooser.class.getName(), intent.getComponent().getClassName());

		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
		Fixtures.idleUntil(() -> chooser.adapter.getCount() == 2);
		assertEquals("z folder", chooser.adapter.getItem(0).getName());
		assertEquals("a.mp3", chooser.adapter.getItem(1).getName());
		assertEquals(storage.getCanonicalPath(), chooser.getTitle().toString());
	}
}
