package com.brivitra.librarychart;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        HostDriver app = HostDriver.start();
        app.server.state.add("messages", JsonParser.parseString("{\"P1\":[{\"id\":\"M1\",\"unread\":true,\"subject\":\"Your lab work\",\"from\":\"Dana Hart, MD\"},{\"id\":\"M2\",\"unread\":false}],\"P2\":[{\"id\":\"M3\",\"unread\":true},{\"id\":\"M4\",\"unread\":true}],\"P3\":[{\"id\":\"M5\",\"unread\":true,\"subject\":\"Flu shot\",\"from\":\"Lee Park\"}]}"));
        try {
        for (String line : System.getProperty("cmds", "").split(";"))
        {
            if (line.isEmpty()) continue;
            String[] w = line.split(" ", 3);
            if (w[0].equals("type")) app.type(w[1], w[2]);
            else if (w[0].equals("tap")) app.tap(line.substring(4));
            else if (w[0].equals("back")) app.back();
            else if (w[0].equals("home")) app.home();
            else if (w[0].equals("wrap")) { final android.widget.Spinner sp = (android.widget.Spinner) app.find(w[1]); final android.widget.AdapterView.OnItemSelectedListener l = sp.getOnItemSelectedListener(); sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() { public void onItemSelected(android.widget.AdapterView<?> a, android.view.View v, int i, long id) { System.out.println("SELECTED " + i); new Throwable().printStackTrace(System.out); l.onItemSelected(a, v, i, id); } public void onNothingSelected(android.widget.AdapterView<?> a) { System.out.println("NOTHING"); } }); }
            else if (w[0].equals("color")) { android.content.res.TypedArray a = app.activity().getResources().obtainTypedArray(R.array.Branding_PortraitColors); for (int i = 0; i < a.length(); i++) System.out.println("pal" + i + "=" + a.getColor(i, -1)); System.out.println("color=" + epic.mychart.android.library.api.patient.WPAPIPatientManager.getCurrentPatient().getColor(app.activity()) + " acct=" + epic.mychart.android.library.api.patient.WPAPIPatientManager.getCurrentPatient().getAccountId()); }
            else if (w[0].equals("select")) { app.select(w[1], Integer.parseInt(w[2])); android.widget.Spinner sp = (android.widget.Spinner) app.find(w[1]); final android.widget.AdapterView.OnItemSelectedListener l = sp.getOnItemSelectedListener(); System.out.println("listener=" + l + " attached=" + sp.isAttachedToWindow() + " layoutReq=" + sp.isLayoutRequested()); System.out.println("sel=" + sp.getSelectedItemPosition() + " w=" + sp.getWidth() + " h=" + sp.getHeight() + " color=" + epic.mychart.android.library.api.patient.WPAPIPatientManager.getCurrentPatient().getColor(app.activity())); }
            else if (w[0].equals("state")) System.out.println(app.server.state.get(w[1]));
            else if (w[0].equals("drawer")) { android.support.v4.widget.DrawerLayout d = app.activity().findViewById(R.id.drawer_layout); android.support.v7.widget.RecyclerView r = app.activity().findViewById(R.id.drawerMenuRecyclerView);
              System.out.println("open=" + d.isDrawerOpen(android.view.Gravity.START) + " vis=" + r.getVisibility() + " children=" + r.getChildCount() + " items=" + r.getAdapter().getItemCount() + " w=" + r.getWidth() + " h=" + r.getHeight()+ " dw=" + d.getWidth() + " dh=" + d.getHeight()); }
            else if (w[0].equals("menu")) app.menu(line.substring(5));
            else if (w[0].equals("login")) app.login(w[1], w[2]);
            System.out.println(">> " + line + "\n" + app.screen());
        }
        } finally {
        System.out.println("EXTERNAL: " + app.external);
        System.out.println("REQUESTS:\n" + String.join("\n", app.server.requests));
        app.stop();
        }
    }
}
