package com.selderix.tool.nfc;

import cloud.CloudServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (kept out of `mvn test`; run with `mvn -q test -Dtest=Launch`): the cloud
 * replacement, then the app from the launcher to the main screen, whose texts are printed and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@Test
	public void launch() throws Exception {
		CloudServer cloud = CloudServer.start(new File("stubs/cloud/data.json"));
		try {
			MainActivity main = Start.main(Integer.getInteger("card.serialNo", 10001));
			System.out.println("MAIN SCREEN of " + main.app.getProps().getDomainName() + ":\n"
					+ Start.texts(main.getWindow().getDecorView(), new StringBuilder()));
			System.out.println("screenshot: " + Start.screenshot(main, "main").getAbsolutePath());
		} finally {
			cloud.stop();
		}
	}
}
