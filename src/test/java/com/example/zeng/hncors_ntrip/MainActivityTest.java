/*
 * Robolectric tests for MainActivity, Ntrip and Ntrip_SourceMountPoing, run against the
 * NtripCaster program in stubs/ started once as a child process for the whole class, plus small
 * ServerSockets opened inside single tests. startCaster reads the caster's first output line to
 * learn its port, then a daemon thread copies every later line into casterOutput, so tests can
 * check what the caster logged. UI tests call check to fill the form and press start, then use
 * waitFor, because results arrive later and show up only after the main looper is drained.
 */
package com.example.zeng.hncors_ntrip;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The caster decodes the Basic authorization header to "user:password" and logs in only pairs
     * listed in its accounts.txt, so this pair must appear there as rover01:gnss2024 for the login
     * tests to pass.
     */
    private static final String ACCOUNT = "rover01";
    private static final String PASSWORD = "gnss2024";
    private static Process caster;
    /**
     * A StringBuffer, because the reader thread appends to it while test threads read it, and its
     * methods are synchronized.
     */
    private static final StringBuffer casterOutput = new StringBuffer();
    private static String casterPort;

    /** Starts the caster stand-in from stubs/ as a user does, on a free loopback port. */
    @BeforeClass
    public static void startCaster() throws Exception {
        // Uses the launcher of the JVM running the tests, which can run the single source file
        // directly; the stubs paths are resolved against the working directory.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Port "0" lets the OS choose a free loopback port. Merging stderr into stdout makes a
        // startup failure show up as the first line checked below.
        caster = new ProcessBuilder(java, "stubs/NtripCaster.java", "0", "stubs").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(caster.getInputStream()));
        String first = out.readLine();
        // If the caster fails to start, the assertion message is whatever line it printed, or
        // null.
        assertTrue(first, first != null && first.startsWith("caster listening on 127.0.0.1:"));
        casterPort = first.substring(first.lastIndexOf(':') + 1);
        // Keeps draining the caster's output so its println calls never block on a full pipe, and
        // records the login, GGA and close lines that later assertions search for.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    casterOutput.append(line).append('\n');
                }
            } catch (Exception e) {
                casterOutput.append(e);
            }
        });
        // A daemon thread, so a reader still blocked on readLine cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopCaster() {
        caster.destroy();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives each wait 30 s. Past that the loop fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper so UI changes become visible. The sleep
            // then gives background work time to progress before the next poll.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the app, fills the form and presses 开始检查. */
    private static MainActivity check(String port, String password) {
        // Each call builds a new activity, but every activity in a test shares the same default
        // SharedPreferences.
        MainActivity activity = open();
        ((EditText) activity.findViewById(R.id.Ntrip_IP)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.Ntrip_Port)).setText(port);
        ((EditText) activity.findViewById(R.id.Ntrip_Account)).setText(ACCOUNT);
        ((EditText) activity.findViewById(R.id.Ntrip_Password)).setText(password);
        activity.findViewById(R.id.start).performClick();
        return activity;
    }

    private static Spinner checkAndListMountPoints(MainActivity activity) throws InterruptedException {
        Spinner spinner = activity.findViewById(R.id.select_MountPoint);
        // Two mount points are expected, one for each STR row the caster serves, and the test
        // reads them as RTCM32_GNSS and RTCM30_GPS.
        waitFor(() -> spinner.getAdapter().getCount() == 2);
        return spinner;
    }

    @Test
    public void opensWithTheLastSavedAccount() {
        // commit writes synchronously, so the values are stored before open() creates the activity
        // that should show them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Ntrip_UserName", ACCOUNT).putString("Ntrip_Passward", PASSWORD)
                .putString("Ntrip_IP", "127.0.0.1").putString("Ntrip_Port", "2101").commit();
        MainActivity activity = open();
        assertEquals(ACCOUNT, text(activity, R.id.Ntrip_Account));
        assertEquals(PASSWORD, text(activity, R.id.Ntrip_Password));
        assertEquals("127.0.0.1", text(activity, R.id.Ntrip_IP));
        assertEquals("2101", text(activity, R.id.Ntrip_Port));
    }

    @Test
    public void menuOpensTheUsageHelp() {
        MainActivity activity = open();
        // Tapping this menu item is expected to open the usage dialog checked below.
        shadowOf(activity).clickMenuItem(R.id.action_cart);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("使用说明", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("我知道了", ok.getText().toString());
        ok.performClick();
        // Lets the dismissal posted by the button click run before isShowing is checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkListsTheCastersMountPoints() throws Exception {
        MainActivity activity = check(casterPort, PASSWORD);
        Spinner spinner = checkAndListMountPoints(activity);
        assertEquals("RTCM32_GNSS", spinner.getAdapter().getItem(0));
        assertEquals("RTCM30_GPS", spinner.getAdapter().getItem(1));
        String message = text(activity, R.id.NTRIP_Message);
        assertTrue(message, message.contains("丢包率:0%") && message.contains("网络延迟:") && message.contains("TCP连接成功"));
        // A successful check is expected to save the entered port under "Ntrip_Port".
        assertEquals(casterPort, PreferenceManager.getDefaultSharedPreferences(activity).getString("Ntrip_Port", ""));

        // the list is dismissed without a choice: the check can start again, and its list logs in to nothing
        Button start = activity.findViewById(R.id.start);
        assertTrue(start.isEnabled());
        start.performClick();
        boolean[] busy = {false};
        // busy[0] latches once the button has been disabled. The condition therefore holds only
        // after a full disable-then-enable cycle, meaning the second check has finished, rather
        // than at once while the button is still enabled.
        waitFor(() -> (busy[0] |= !start.isEnabled()) && start.isEnabled());
        shadowOf(getMainLooper()).idle();
        assertFalse(text(activity, R.id.NTRIP_Message).contains("您选择的挂载点是"));
    }

    @Test
    public void ntripReadsALongSourcetableSentInParts() throws Exception {
        // Thirty rows are sent in two writes with a 300 ms pause, so Ntrip must keep reading past
        // the first chunk until ENDSOURCETABLE.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            rows.append("STR;MP").append(i).append(";Changsha;RTCM 3.2;1004(1),1012(1);2;GPS+BDS;HNCORS;CHN;28.20;112.97;1;0;x;none;B;N;9600\r\n");
        }
        try (ServerSocket server = new ServerSocket(0)) {
            Thread sender = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write("SOURCETABLE 200 OK\r\n\r\n".getBytes());
                    Thread.sleep(300);
                    s.getOutputStream().write((rows + "ENDSOURCETABLE\r\n").getBytes());
                } catch (Exception e) {
                }
            });
            sender.start();
            Ntrip np = new Ntrip();
            np.setNtrip_IP_Port("127.0.0.1", server.getLocalPort());
            np.getTCP();
            // getAllMountPoint joins names with ';', so 30 rows split into 30 names, MP0 to MP29.
            assertEquals("获取挂载点成功\r\n", np.getSource());
            String[] mountPoints = np.getAllMountPoint().split(";");
            assertEquals(30, mountPoints.length);
            assertEquals("MP29", mountPoints[29]);
        }
    }

    @Test
    public void checkStopsOnHandledMistakes() throws Exception {
        MainActivity activity = check("", PASSWORD);
        shadowOf(getMainLooper()).idle();
        assertEquals("请输入IP、端口、用户名和密码", text(activity, R.id.NTRIP_Message));

        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        MainActivity noCaster = check(String.valueOf(closedPort), PASSWORD);
        waitFor(() -> text(noCaster, R.id.NTRIP_Message).contains("请检查网络"));
        assertTrue(text(noCaster, R.id.NTRIP_Message).contains("TCP连接失败"));
        // The start button must be usable again after a failed connection.
        assertTrue(noCaster.findViewById(R.id.start).isEnabled());

        // a server that answers with nothing: no sourcetable, so no mount points
        try (ServerSocket silent = new ServerSocket(0)) {
            // Accepts one connection and closes it without sending anything, so the client reads
            // no SOURCETABLE line.
            Thread server = new Thread(() -> {
                try (Socket s = silent.accept()) {
                } catch (Exception e) {
                }
            });
            server.start();
            MainActivity noTable = check(String.valueOf(silent.getLocalPort()), PASSWORD);
            waitFor(() -> text(noTable, R.id.NTRIP_Message).contains("获取挂载点失败，"));
            assertEquals(0, ((Spinner) noTable.findViewById(R.id.select_MountPoint)).getAdapter().getCount());
        }
    }

    @Test
    public void choosingAMountPointLogsIn() throws Exception {
        MainActivity activity = check(casterPort, PASSWORD);
        Spinner spinner = checkAndListMountPoints(activity);
        // Selecting index 1, RTCM30_GPS, starts the login to that mount point.
        spinner.setSelection(1);
        Button start = activity.findViewById(R.id.start);
        Set<String> labels = new HashSet<>();
        // Collects every label seen across the 20 ms polls, so short-lived labels such as the ones
        // numbered 3 and 1 are caught before the button is enabled again.
        waitFor(() -> {
            labels.add(start.getText().toString());
            return start.isEnabled();
        });
        String message = text(activity, R.id.NTRIP_Message);
        assertTrue(message, message.contains("获取挂载点成功") && message.contains("RTCM30_GPS")
                && message.contains("挂载点连接成功") && message.endsWith("您的账号可以正常使用"));
        assertTrue(labels.toString(), labels.contains("开始检查（3）") && labels.contains("开始检查（1）"));
        assertEquals("开始检查", start.getText().toString());
        // The caster prints this line only after it answers ICY 200 OK to an account in its list.
        assertTrue(casterOutput.toString().contains(ACCOUNT + ":" + PASSWORD + " logged in to RTCM30_GPS"));
    }

    @Test
    public void aWrongPasswordIsReported() throws Exception {
        MainActivity activity = check(casterPort, "wrong");
        checkAndListMountPoints(activity).setSelection(1);
        waitFor(() -> activity.findViewById(R.id.start).isEnabled());
        // With a wrong password the caster answers 401 Unauthorized, which is expected to produce
        // this closing message.
        assertTrue(text(activity, R.id.NTRIP_Message).endsWith("用户名或密码错误\r\n"));
    }

    @Test
    public void ntripSendsGgaOnALoggedInConnection() throws Exception {
        Ntrip np = new Ntrip();
        np.setNtrip_IP_Port("127.0.0.1", Integer.parseInt(casterPort));
        assertEquals("TCP连接成功\r\n", np.getTCP());
        np.setMountPiont("RTCM32_GNSS");
        np.setUser(ACCOUNT, PASSWORD);
        assertEquals("挂载点连接成功\r\n", np.ConnectMountPoint());
        String gga = "$GPGGA,012345.00,2812.0000,N,11258.2000,E,1,08,1.0,50.0,M,-20.0,M,,*4A";
        // CRLF is appended because the caster reads the rover's data line by line and prints each
        // non-empty line.
        np.setGGA(gga + "\r\n");
        np.sendGGA();
        waitFor(() -> casterOutput.indexOf("GGA from " + ACCOUNT + ":" + PASSWORD + ": " + gga) >= 0);
        np.breakTCP();
        // Waiting for the caster's close line shows that breakTCP really ended the connection
        // before the same object connects again.
        waitFor(() -> casterOutput.indexOf(" closed RTCM32_GNSS") >= 0);
        // the same Ntrip connects again after breakTCP
        assertEquals("TCP连接成功\r\n", np.getTCP());
        assertEquals("挂载点连接成功\r\n", np.ConnectMountPoint());
        np.breakTCP();
    }

    @Test
    public void casterAnswersBeyondOkAndUnauthorizedAreErrors() {
        Ntrip np = new Ntrip();
        np.setNtrip_IP_Port("127.0.0.1", Integer.parseInt(casterPort));
        // The caster answers 404 for a mount point not in its table, which is neither ICY 200 nor
        // 401, so the generic error message is expected.
        np.getTCP();
        np.setMountPiont("NO_SUCH_MOUNT");
        np.setUser(ACCOUNT, PASSWORD);
        assertEquals("返回值有错误\r\n", np.ConnectMountPoint());
    }

    @Test
    public void sourcetableRowKeepsFieldsAfterABadColumn() {
        Ntrip_SourceMountPoing smp = new Ntrip_SourceMountPoing();
        smp.setNtrip_mp("STR;RTCM32_GNSS;Changsha;RTCM 3.2;1004(1);2;GPS+BDS;HNCORS;CHN;28.20;112.97;1;0;soft;none;B;N;9600");
        assertEquals(9600, smp.MountPoing_bit);
        // This row has only seven fields and "L1" in the integer signal column. The assertions
        // show that the earlier fields are replaced while signal and navsys keep the previous
        // row's values, even though this row has "GPS" in the navsys column.
        smp.setNtrip_mp("STR;OTHER;Zhuzhou;RTCM 3.0;1004(1);L1;GPS");
        assertEquals("OTHER", smp.MountPoing_MountP);
        assertEquals("1004(1)", smp.MountPoing_datarate);
        assertEquals(2, smp.MountPoing_signal);
        assertEquals("GPS+BDS", smp.MountPoing_navsys);
        // A two-field row replaces only the mount point. The identifier remains "Zhuzhou" from the
        // previous row.
        smp.setNtrip_mp("STR;SHORT");
        assertEquals("SHORT", smp.MountPoing_MountP);
        assertEquals("Zhuzhou", smp.MountPoing_identifier);
    }
}
