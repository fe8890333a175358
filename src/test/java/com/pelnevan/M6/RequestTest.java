/*
 * Launches Papago under Robolectric and checks TMC downloads and navigation requests. Downloads
 * run against a local HTTP server or a closed port. Navigation requests arrive as launcher-intent
 * extras. Results are read from the engine's logged calls, the downloaded file and the failure
 * dialog. A download's URL comes from the tmc.url system property, which is cleared after every
 * test.
 */
package com.pelnevan.M6;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

/** TMC downloads and navigation requests, from Papago's start. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest
{
	@Rule
	public PapagoRun run = new PapagoRun();

	@After
	public void clearSetting()
	{
		// Clears the property so that a later test in the same JVM does not download from a server
		// that has already stopped.
		System.clearProperty("tmc.url");
	}

	Intent request(String name, long lat, long lon)
	{
		return PapagoRun.launcher().putExtra("name", name).putExtra("lat", lat).putExtra("lon", lon);
	}

	/** Points tmc.url at a local server that answers with handler, and downloads into tmc.bin. */
	static void downloadFrom(HttpHandler handler) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back for the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/PRS_MTMC8A.bin", handler);
		server.start();
		System.setProperty("tmc.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/PRS_MTMC8A.bin");
		try
		{
			PapagoJNI.StartDownloadTMCFile(Papago.NAVI_FOLDER, "tmc.bin");
		}
		finally
		{
			// The server stops as soon as StartDownloadTMCFile returns, so the tests rely on the
			// download finishing within that call.
			server.stop(0);
		}
	}

	@Test
	public void downloadsTmcFileFromServer() throws Exception
	{
		byte[] data = "TMC data\n".getBytes("UTF-8");
		run.start();
		run.newCalls();
		downloadFrom(exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		assertArrayEquals(data, Files.readAllBytes(new File(Papago.NAVI_FOLDER, "tmc.bin").toPath()));
		PapagoJNI.StopDownloadTMCFile();
		// A finished download is expected to give the single call with code 0 by the time
		// StopDownloadTMCFile has returned.
		assertEquals(asList("cbDownloadTMCFileHandler 0"), run.newCalls());
	}

	@Test
	public void failedDownloadShowsCodeAndOkSendsIt() throws Exception
	{
		// Binding and then closing a socket leaves a port with nothing listening, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		System.setProperty("tmc.url", "http://127.0.0.1:" + closed.getLocalPort() + "/PRS_MTMC8A.bin");
		Papago papago = run.start();
		run.newCalls();
		PapagoJNI.StartDownloadTMCFile(Papago.NAVI_FOLDER, "tmc.bin");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the failure text followed by the code, here -5 for the refused
		// connection.
		assertEquals(papago.getString(R.string.alert_dialog_tmcdlfailed) + "-5", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK passes the same code on to the engine through the main looper.
		PapagoRun.until(() -> run.newCalls().contains("cbDownloadTMCFileHandler -5"));

		// a server that answers with an error status: a new failure dialog with its own code
		downloadFrom(exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An HTTP 404 answer gives code -4 instead.
		assertEquals(papago.getString(R.string.alert_dialog_tmcdlfailed) + "-4", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PapagoRun.until(() -> run.newCalls().contains("cbDownloadTMCFileHandler -4"));
	}

	@Test
	public void navigationRequestReachesEngineAtStartAndWhileRunning()
	{
		Papago papago = run.start(request("Home", 25033964, 121564468));
		// The request is expected as the fourth launch call, with the name followed by longitude
		// and then latitude.
		assertEquals("commandxPaPaGO 0 Home 121564468 25033964", run.newCalls().get(3));
		// The extras are expected to be removed from the intent once used, so they are not sent
		// again.
		assertFalse(papago.getIntent().hasExtra("name") || papago.getIntent().hasExtra("lat")
				|| papago.getIntent().hasExtra("lon"));

		// A new intent to the running activity is expected to send the request as the only new
		// call.
		run.controller.newIntent(request("Office", 24990000, 121300000));
		assertEquals(asList("commandxPaPaGO 0 Office 121300000 24990000"), run.newCalls());
	}

	@Test
	public void requestLackingAnExtraSendsNothing()
	{
		Papago papago = run.start();
		run.newCalls();
		// Without lon, nothing is sent, yet the name extra is still expected to be removed.
		run.controller.newIntent(PapagoRun.launcher().putExtra("name", "Home").putExtra("lat", 25033964L));
		assertEquals(Collections.emptyList(), run.newCalls());
		assertFalse(papago.getIntent().hasExtra("name"));
	}
}
