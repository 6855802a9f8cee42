import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.service.core.BusinessThread;
import com.cmcc.stubs.Phone;
import com.cmcc.stubs.SsoServer;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the calling app: sets up the phone and the sign-in server stand-ins, hands a BusinessThread the
 * command bundles of a session file (example/session.txt, or -Dexample.session=FILE) and prints every
 * answer. One bundle a line of key=value pairs; commandid, nextcommandid and simno are numbers, and the
 * value @sms stands for the newest SMS code the server sent to the line's username.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void runSession() throws Exception {
		SsoServer server = SsoServer.start();
		Context context = Phone.setUp();
		BusinessThread sdk = new BusinessThread();
		sdk.start(context);
		// Every non-blank line that does not start with # becomes one command bundle. Lines are
		// sent in file order through the same BusinessThread.
		for (String line : Files.readAllLines(new File(System.getProperty("example.session")).toPath())) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			Bundle command = new Bundle();
			for (String pair : line.trim().split("\\s+")) {
				// Each token must contain '='. The key ends at the first '=', so a value may
				// itself contain '=', e.g. "k=a=b" gives key k and value "a=b".
				String key = pair.substring(0, pair.indexOf('='));
				String value = pair.substring(pair.indexOf('=') + 1);
				if (key.equals("commandid") || key.equals("nextcommandid") || key.equals("simno")) {
					command.putInt(key, Integer.parseInt(value));
				} else {
					// @sms is resolved while the line is parsed, so username must come earlier on
					// the same line.
					command.putString(key, value.equals("@sms") ? server.lastSmsCode(command.getString("username")) : value);
				}
			}
			System.out.println("> " + line);
			// The test waits for exactly one callback per command and fails if none arrives within
			// Phone.await's limit.
			CountDownLatch done = new CountDownLatch(1);
			AtomicReference<Bundle> answer = new AtomicReference<Bundle>();
			sdk.addSimplePacket(command, result -> {
				answer.set(result);
				done.countDown();
			});
			Assert.assertTrue("no answer to " + line, Phone.await(done, 30));
			StringBuilder text = new StringBuilder("< ");
			// Keys are sorted so the printed answer is the same from run to run.
			for (String key : new TreeSet<String>(answer.get().keySet())) {
				text.append(key).append('=').append(answer.get().get(key)).append(' ');
			}
			System.out.println(text);
		}
	}
}
