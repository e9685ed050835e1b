package app.scan;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ru.caltemex.caltemex_antivirus.MainActivity;

public final class UiNotifyTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public UiNotifyTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                ScanVerdict verdict = (ScanVerdict) arg;
                I.m_2 channel = activity.methodChannel;
                if (channel != null) {
                    channel.d("threatFound", verdict.toMap(), null);
                }
                break;
            }
            case 1: {
                y0.j_2 result = (y0.j_2) target;
                String message = (String) arg;
                int flag = MainActivity.unusedFlag;
                result.a("scan_failed", message, null);
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                ScanProgress progress = (ScanProgress) arg;
                I.m_2 channel = activity.methodChannel;
                if (channel != null) {
                    I0.c_2[] pairs = new I0.c_2[3];
                    pairs[0] = new I0.c_2("processed", progress.processed);
                    pairs[1] = new I0.c_2("total", progress.total);
                    pairs[2] = new I0.c_2("current", progress.current);
                    channel.d("scanProgress", J0.p_2.S(pairs), null);
                }
                break;
            }
            case 3: {
                j0.g_2 nl = (j0.g_2) target;
                j0.f_2 msg = (j0.f_2) arg;
                msg.b.run();
                nl.f = msg;
                nl.e.run();
                break;
            }
            case 4: {
                j0.i_2 tm = (j0.i_2) target;
                j0.g_2 msg2 = (j0.g_2) arg;
                synchronized (tm) {
                    HashSet<j0.g_2> cloneList = new HashSet<>((HashSet<j0.g_2>) tm.e);
                    ((HashSet<j0.g_2>) tm.f).remove(msg2);
                    ((HashSet<j0.g_2>) tm.e).add(msg2);
                    j0.f_2 ctx = msg2.f;
                    A0.a_2 cc = ctx != null ? ctx.a : null;
                    if (cc == null || !((j0.e_2) cc.h).k()) {
                        j0.f_2 ctx2 = msg2.f;
                        if ((ctx2 != null ? ctx2.a() : null) != null) {
                            HashMap map = (HashMap) tm.g;
                            j0.f_2 ctx3 = msg2.f;
                            map.remove(ctx3 != null ? ctx3.a() : null);
                        }
                    }
                    tm.e(msg2);
                    Iterator<j0.g_2> it = cloneList.iterator();
                    while (it.hasNext()) {
                        tm.e(it.next());
                    }
                }
                break;
            }
            default:
                ((j.v) target).b((Typeface) arg);
                break;
        }
    }
}
