package de.eq3.cbcs.vertx.eventbus.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.vertx.java.core.Context;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonElement;
import org.vertx.java.core.json.JsonObject;

/**
 * A console on standard input for the event bus: each line "&lt;address&gt; &lt;json&gt;" is sent
 * to that address, a reply is printed when one comes, and every backend notification is printed
 * as it is published. Loaded by class name when "Eventbus.Command.Shell.Enabled" is true.
 */
public class EventBusCommandShell
{
	private static final String NOTIFICATION_ADDRESS = "backend.notification.hmip";
	private static final String PROMPT = "> ";

	private final Object outputLock = new Object();
	private Vertx vertx;
	private Context context;

	public EventBusCommandShell()
	{
	}

	/**
	 * Registers the notification printer and starts the daemon thread that reads standard input.
	 * Both use one Vert.x context, so the lines are sent in the order they are read.
	 */
	public void initialize(final Vertx vertx)
	{
		this.vertx = vertx;
		vertx.runOnContext(new Handler<Void>()
		{
			@Override
			public void handle(final Void event)
			{
				context = vertx.currentContext();
				vertx.eventBus().registerHandler(NOTIFICATION_ADDRESS, new Handler<Message<Object>>()
				{
					@Override
					public void handle(final Message<Object> message)
					{
						println("notification: " + toText(message.body()));
					}
				});
				final Thread reader = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						readCommands();
					}
				}, "EventBusCommandShell");
				reader.setDaemon(true);
				reader.start();
			}
		});
	}

	private void readCommands()
	{
		println("event bus shell: enter <address> <json>, e.g. backend.command.hmip "
				+ "{\"command.type\":\"common.accesspoints.list\",\"caller.id\":\"shell\",\"request.id\":1}");
		prompt();
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				handleLine(line.trim());
				prompt();
			}
		}
		catch (final IOException e)
		{
			println("error: standard input failed, shell stopped: " + e.getMessage());
		}
	}

	private void handleLine(final String line)
	{
		if (line.isEmpty())
		{
			return;
		}
		final String[] parts = line.split("\\s+", 2);
		if (parts.length < 2)
		{
			println("error: expected <address> <json>");
			return;
		}
		final String address = parts[0];
		final JsonObject body;
		try
		{
			body = new JsonObject(parts[1]);
		}
		catch (final RuntimeException e)
		{
			final String reason = String.valueOf(e.getMessage());
			println("error: not a JSON object: " + reason.split("\\R", 2)[0]);
			return;
		}
		context.runOnContext(new Handler<Void>()
		{
			@Override
			public void handle(final Void event)
			{
				vertx.eventBus().send(address, body, new Handler<Message<Object>>()
				{
					@Override
					public void handle(final Message<Object> reply)
					{
						println("reply: " + toText(reply.body()));
					}
				});
			}
		});
	}

	private static String toText(final Object body)
	{
		if (body instanceof JsonElement)
		{
			return ((JsonElement) body).isObject() ? ((JsonElement) body).asObject().encode() : ((JsonElement) body).asArray().encode();
		}
		return String.valueOf(body);
	}

	private void println(final String text)
	{
		synchronized (outputLock)
		{
			System.out.println(text);
			System.out.flush();
		}
	}

	private void prompt()
	{
		synchronized (outputLock)
		{
			System.out.print(PROMPT);
			System.out.flush();
		}
	}
}
