package prirono.osa2.listeners;

import prirono.osa2.Problem;

/**
 * Receives the problems raised by a system or a stream player.
 */
public interface ProblemListener
{
    public void gotProblem(Problem problem);
}
