/*
 * Runs a line-based console on the Vert.x event bus. initialize registers a printer for
 * notifications on "backend.notification.hmip" and starts a thread that reads standard input. Each
 * line is split into an address and a JSON object, the object is sent to that address, and its
 * reply is printed. Output from the reader thread and from the event bus handlers goes through one
 * lock, so lines and prompts don't interleave.
 */
package de.eq3.cbcs.vertx.eventbus.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonElement;
import org.vertx.java.core.json.JsonObject;

/**
 * A console for the event bus: sends each line "&lt;address&gt; &lt;json&gt;" of standard input and
 * prints the replies and the backend notifications.
 */
public class EventBusCommandShell
{
	/**
	 * Guards standard output, which the reader thread and the event bus handlers write from
	 * different threads.
	 */
	private final Object outputLock = new Object();
	private Vertx vertx;

	/** Starts the printer of the notifications and the reader of standard input. */
	public void initialize(final Vertx vertx)
	{
		this.vertx = vertx;
		vertx.eventBus().registerHandler("backend.notification.hmip",
				(Message<Object> message) -> println("notification: " + toText(message.body())));
		final Thread reader = new Thread(this::readCommands, "EventBusCommandShell");
		// A daemon thread, so a read that blocks on standard input does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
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
		// Splits only at the first run of whitespace, so spaces inside the JSON stay in the body:
		// the line a.b {"x": 1} gives address a.b and body {"x": 1}.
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
			// Only the first line of the parser's message is printed; a null message prints as
			// "null".
			println("error: not a JSON object: " + reason.split("\\R", 2)[0]);
			return;
		}
		vertx.eventBus().send(address, body, (Message<Object> reply) -> println("reply: " + toText(reply.body())));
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
			System.out.print("> ");
			System.out.flush();
		}
	}
}
