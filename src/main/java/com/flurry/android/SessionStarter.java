package com.flurry.android;

import android.content.Context;

final class SessionStarter
  implements Runnable
{
  private FlurryAgent agent;
  private boolean               force;
  private Context               context;

  SessionStarter(FlurryAgent agent, Context context, boolean force)
  {
    this.agent = agent;
    this.context = context;
    this.force = force;
  }

  @Override
  public final void run()
  {
    // The first call runs only while initialized is false; the second always runs afterward.
    if (!this.agent.initialized) {
      FlurryAgent.initOnFirstStart(this.agent, this.context);
    }

    FlurryAgent.startSession(this.agent, this.context, this.force);
  }
}
