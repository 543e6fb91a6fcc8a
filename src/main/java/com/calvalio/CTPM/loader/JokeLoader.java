package com.calvalio.CTPM.loader;

import android.support.v4.app.FragmentActivity;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Joke;

/**
 * Loads one joke from native code, shown where a route has no alerts.
 */
public class JokeLoader extends TransitLoader<Joke> {
  @Override
  public Object getData() {
    return fetchJoke();
  }

  public JokeLoader(FragmentActivity activity) {
    super(activity);
  }

  /**
   * A null joke is not kept, so the next start loads again.
   */
  public Joke fetchJoke() {
    return TransitLib.getInstance(getContext()).getOneJoke();
  }
}
