/*
 * Three static factories, each wrapping one ErrorFactory error in a Problem through
 * ProblemFactory.create, with no state kept between calls.
 */
package prirono.p.android.osa;

import prirono.ErrorFactory;
import prirono.osa2.Problem;
import prirono.osa2.ProblemFactory;

public final class AndroidServiceProblem {
  public static Problem connectionLost() {
    return ProblemFactory.create(ErrorFactory.connectionServiceError());
  }

  public static Problem octoClientShutdown() {
    return ProblemFactory.create(ErrorFactory.serviceShutdownError());
  }

  public static Problem bindError() {
    return ProblemFactory.create(ErrorFactory.bindError());
  }
}
