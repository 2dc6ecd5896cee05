package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;


import java.lang.reflect.Field;
import java.net.URLEncoder;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * J25: the QR code one device shows, scanned by another (the scanner view fed the decoded code, as the camera would),
 * sends /pair and ends paired. The app plays both devices here, pairing with its own server, as it joins itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingQrTest {

	@Test
	public void shownQrScannedSendsPairAndEndsConfirmed() throws Exception {
		GlooHost.install();
		// The scan half needs a camera, so the feature and the permission are set before the
		// section is opened.
		shadowOf(GlooHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(GlooHost.app()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = PairingTest.openPairingSection().get();
		// The shown code must carry this address and name, because the same app is both the device
		// shown and the device scanning.
		String self = CommsUtil.bestAddr.getStringIpAddr();
		String name = CommsUtil.bestAddr.getCompositeHostName();

		main.findViewById(R.id.buttonDisplayQR).performClick();
		assertTrue(PairingTest.build(QRCodePairingActivity.class).getIntent().hasExtra("displayQR"));
		// The display activity puts the code in a dialog; its bitmap is what a scanning camera
		// would see.
		ImageView shown = ShadowDialog.getLatestDialog().findViewById(R.id.image_qrcode);
		Result scanned = decode(((BitmapDrawable) shown.getDrawable()).getBitmap());
		assertEquals(BarcodeFormat.QR_CODE, scanned.getBarcodeFormat());
		// Expected text: the own address, port 6100 and a URL-encoded JSON TXT with the name and
		// the VPN and isTV flags.
		assertEquals("gloo://" + self + ":6100/pair?gloomDNSTxt="
				+ URLEncoder.encode("{name:\"" + name + "\",VPN:false,isTV:false}", "UTF-8"), scanned.getText());

		main.findViewById(R.id.buttonScanQR).performClick();
		QRCodePairingActivity scanner = PairingTest.build(QRCodePairingActivity.class);
		// The scanner view is the content frame's first child; handleResult then stands in for the
		// camera decoding a frame.
		assertTrue(((ViewGroup) scanner.findViewById(R.id.content_frame)).getChildAt(0) instanceof ZXingScannerView);
		scanner.handleResult(scanned);
		PairingReceiptActivity receipt = PairingTest.build(PairingReceiptActivity.class);
		assertEquals("QRCode", receipt.getIntent().getStringExtra("pairMethod"));
		PairingTest.button(receipt, "Accept").performClick();
		// Gives the /pair request and its confirmation time to travel through the app's own server
		// before the checks.
		GlooHost.run(1000);
		assertEquals(self, PairedList.getGlooDeviceByName(name).getIpAddr());
		assertTrue(PairingTest.pairsFile().contains(name));
		AlertDialog confirmed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Pairing request approved by " + name + ".", shadowOf(confirmed).getMessage().toString());
	}

	/**
	 * Copies the ARGB pixels row by row, with the stride equal to the width, for
	 * RGBLuminanceSource. HybridBinarizer thresholds them, and QRCodeReader throws if it finds no
	 * code, which fails the test.
	 */
	private static Result decode(Bitmap bm) throws Exception {
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px))));
	}

	/** the camera the scanner view holds, or null */
	private static Camera camera(ZXingScannerView scanner) throws Exception {
		// Reads the scanner library's private wrapper field by reflection; a null wrapper and a
		// null camera inside it both count as holding no camera.
		Field f = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
		f.setAccessible(true);
		CameraWrapper held = (CameraWrapper) f.get(scanner);
		return held == null ? null : held.mCamera;
	}

	@Test
	public void scannerLetsGoOfTheCameraWhilePausedAndTakesItBackOnResume() throws Exception {
		GlooHost.install();
		shadowOf(GlooHost.app()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<QRCodePairingActivity> c = Robolectric.buildActivity(QRCodePairingActivity.class,
				new Intent().putExtra("scanQR", true)).setup();
		ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) c.get().findViewById(R.id.content_frame)).getChildAt(0);
		// The camera is not held right after setup, so this polls up to 40 times 50 ms, about 2 s,
		// until the view holds one.
		for (int i = 0; i < 40 && camera(scanner) == null; i++) {
			GlooHost.run(50);
		}
		Camera held = camera(scanner);

		c.pause();
		// Pausing must release the camera, not just stop the preview, and drop the view's
		// reference to it.
		assertTrue(shadowOf(held).isReleased());
		assertNull(camera(scanner));
		c.resume();
		// Resume must open a fresh camera; the same 2 s poll waits for it.
		for (int i = 0; i < 40 && camera(scanner) == null; i++) {
			GlooHost.run(50);
		}
		assertFalse(shadowOf(camera(scanner)).isReleased());
	}

	@Test
	public void newUserTipAfterPairingStaysUntilItsOk() throws Exception {
		GlooHost.install();
		// MainActivity.noob is static state that the confirmation path reads, so it is set before
		// the callback runs.
		MainActivity.noob = true;
		QRCodePairingActivity act = Robolectric.buildActivity(QRCodePairingActivity.class, new Intent()).setup().get();
		// Calls the confirmation callback directly, with no network, as a finished pairing would.
		act.pairConfirmedCallBack(new GlooDevice("{name:\"Den TV\",IPAddr:\"192.168.77.99\",port:6100}"),
				"Pairing request approved by Den TV.");
		GlooHost.run(100);

		// The latest alert at this point is the approval message; its OK is what leads to the tip.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GlooHost.run(100);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New User Tip", shadowOf(tip).getTitle().toString());
		assertTrue(tip.isShowing());
		// The tip is what holds the activity open: it finishes only after the tip's own OK.
		assertFalse(act.isFinishing());
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GlooHost.run(100);
		assertTrue(act.isFinishing());
	}
}
