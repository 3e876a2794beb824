/*
 * Blocks in performRequest until PendingQueue reports at least one item. It checks every half
 * second and calls SecretStore.startWatchdog on each pass, then processResponse resets the current
 * step's state.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.core.client.base.display.ScreenController;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.PendingQueue;
import com.cyvevex.dp4mobile.common.managers.SecretStore;

/***
 * Task that waits until the pending queue holds at least one item.
 */
public class WaitForReadyTask extends ManagedTask
{
          public WaitForReadyTask(ScreenController context)
          {
                    this.context = context;
          }

          @Override
          protected void performRequest()
          {
                    PendingQueue pending = PendingQueue.getInstance();

                    // The loop ends only when the size is non-zero. An interruption is caught and
                    // polling simply continues.
                    while (pending.size() == 0)
                    {
                              try
                              {
                                        // Called again on every pass of the loop, so about twice a
                                        // second while the queue is empty.
                                        SecretStore.startWatchdog();

                                        // Wait for 1/2 second before checking again
                                        synchronized(this)
                                        {
                                                  // wait requires this task's monitor, which the
                                                  // synchronized block holds. A notify on this object
                                                  // ends the pause early.
                                                  this.wait(500);
                                        }

                              }
                              catch (InterruptedException e)
                              {
                              }
                    }
          }

          @Override
          protected void processResponse()
          {
                    DataManager.getInstance().getStep().resetState();
          }
}
