/*
 * Registers /eldentrace clean all for sources with gamemaster permission and runs it by asking
 * this server's runtime to delete every trace record. The command reports right away whether
 * cleanup started, while the callbacks report success with the deleted count, or failure. The
 * command returns 1 only when the status is STARTED.
 */
package net.beldavel.eldentrace.server;

import com.mojang.brigadier.CommandDispatcher;

import net.beldavel.eldentrace.EldenTrace;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

public final class EldenTraceCommands {
    private EldenTraceCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("eldentrace")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("clean")
                        .then(Commands.literal("all")
                                .executes(context -> cleanAll(context.getSource())))));
    }

    private static int cleanAll(CommandSourceStack source) {
        // Null means no runtime is registered for this server.
        EldenTraceServer runtime = EldenTraceRuntime.instance(source.getServer());
        if (runtime == null) {
            source.sendFailure(cleanMessage("unavailable"));
            return 0;
        }
        // The success callback logs who cleared the records and how many trace files were deleted,
        // then tells the same source. The failure callback sends a generic message that points to
        // the log.
        EldenTraceServer.CleanStatus status = runtime.cleanAll(deleted -> {
            EldenTrace.LOGGER.info("{} cleared all Elden Trace records: {} trace files deleted",
                    source.getTextName(), deleted);
            source.sendSuccess(() -> cleanMessage("success", deleted), false);
        }, exception -> source.sendFailure(cleanMessage("failed")));
        if (status != EldenTraceServer.CleanStatus.STARTED) {
            // Any status other than STARTED or BUSY is reported as unavailable.
            String reason = status == EldenTraceServer.CleanStatus.BUSY ? "busy" : "unavailable";
            source.sendFailure(cleanMessage(reason));
            return 0;
        }
        // Confirms only that cleanup began; the outcome comes from the callbacks.
        source.sendSuccess(() -> cleanMessage("started"), false);
        return 1;
    }

    /**
     * Maps each reason to English fallback text under the key eldentrace.command.clean.<reason>,
     * and arguments fill %s, as success does with the deleted count. An unknown reason throws
     * IllegalArgumentException.
     */
    private static Component cleanMessage(String reason, Object... arguments) {
        String message = switch (reason) {
            case "started" -> "Deleting all death traces in this world...";
            case "success" -> "Deleted all death traces. Trace files removed: %s.";
            case "busy" -> "Elden Trace is busy. Try again shortly.";
            case "unavailable" -> "Elden Trace is not running on this server.";
            case "failed" -> "Some Elden Trace data could not be deleted. Check the server log and try again.";
            default -> throw new IllegalArgumentException("Unknown cleanup message: " + reason);
        };
        return Component.translatableWithFallback("eldentrace.command.clean." + reason, message, arguments);
    }
}
