package com.torvofen;

/**
 * Polls the connection status shown by the view four times each second and redraws the view when it changes
 */

final class StatusUpdateThread extends Thread
{
	final TransmitterStatusView view;

	volatile boolean running = true;

	StatusUpdateThread(TransmitterStatusView view)
	{
		this.view = view;
	}

	@Override
	public final void run()
	{
		TransmitterStatusView t = view;

		while (running)
		{
			try
			{
				// A missing key leaves status unchanged. Values outside 0 to 3 are ignored.
				Integer value = (Integer) AppState.linkStatus.get(t.statusKey);

				if (value != null)
				{
					int newStatus = value;

					int lastStatus = t.status;

					if (newStatus >= 0 && newStatus <= 3)
						t.status = newStatus;

					// Redraws only on a change. postInvalidate can be called from this non-UI
					// thread.
					if (lastStatus != t.status)
						t.postInvalidate();
				}

				// Interrupts are caught and the loop goes on. Only running set to false ends it.
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
