package com.torvofen;

/*
	Synchronization helper.
	A thread that calls awaitSignal() will pause (using wait()),
	until a signal() is sent.
*/

final class SignalLatch
{
	private boolean signaled = false;

	public final synchronized void signal()
	{
		signaled = true;
		notify();
	}

	public final synchronized void awaitSignal() throws InterruptedException
	{
		// The loop absorbs spurious wakeups. A signal sent before the wait is not lost.
		while (!signaled)
			wait();

		// Consumes the signal. Several signals before a wait release only one waiter.
		signaled = false;
	}

	@Override
	public final boolean equals(Object obj)
	{
		return this == obj;
	}
}
