package com.flurry.android;

import android.content.Context;

final class e
  implements Runnable
{
  private FlurryAgent c;
  private boolean               b;
  private Context               a;

  e(FlurryAgent agent, Context context, boolean forceFlag)
  {
    this.c = agent;
    this.a = context;
    this.b = forceFlag;
  }

  @Override
  public final void run()
  {
    // The first call runs only while q_2 is false; the second always runs afterward.
    if (!this.c.q_2) {
      FlurryAgent.access$900(this.c, this.a);
    }

    FlurryAgent.access$1200(this.c, this.a, this.b);
  }
}
