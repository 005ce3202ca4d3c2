package fr.alnelin.catalog;

import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import fr.alnelin.AppHarness;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchCatalogTest {
	@Test
	public void scratch() throws Exception {
		AppHarness.server().reset();
		Context ctx = RuntimeEnvironment.getApplication();
		File folder = new File(ctx.getExternalFilesDir(null), "CataloguePrintemps");
		folder.mkdirs();
		Files.copy(new File("stubs/content/kta/config/main_mobile.xml").toPath(), new File(folder, "main_mobile.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Intent intent = new Intent(ctx, CatalogActivity.class);
		intent.putExtra("catalogDesc", "CataloguePrintemps");
		intent.putExtra("startWithPage", 0);
		intent.putExtra("ktaUrl", "http://localhost:8765/kta/");
		CatalogActivity a = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
		AppHarness.waitUntil("image", () -> CatalogTest.image(0).getDrawable() != null);
		System.out.println("SCRATCH catalog " + CatalogTest.catalog().getWidth() + "x" + CatalogTest.catalog().getHeight() + " next " + CatalogTest.object("next_btn").getWidth());
		CatalogTest.press(a, "next_btn");
		System.out.println("SCRATCH page " + CatalogTest.catalog().getCurrentPage());
		CatalogTest.press(a, "summary_btn");
		AppHarness.waitUntil("summary", () -> CatalogTest.object("summaryScroll") != null && ((fr.alnelin.catalog.objects.SummaryScroll) CatalogTest.object("summaryScroll")).getSummaryRows().size() > 0);
		System.out.println("SCRATCH rows " + ((fr.alnelin.catalog.objects.SummaryScroll) CatalogTest.object("summaryScroll")).getSummaryRows().size());
	}
}
