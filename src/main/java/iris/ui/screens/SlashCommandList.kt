/*
 * Shows a popup of slash commands while the composer draft is a bare "/name" prefix, ranked by
 * rankSlashCommands. That function scores the query against each command's name and aliases with
 * fuzzyScore, keeps each command's best non-negative score and sorts by it. The list reads the
 * controller's slashCommands flow and the shared draft state on every recomposition, and writes
 * back to the draft when a row is tapped. The written draft "/name " ends in a space, so the
 * whitespace check hides the list right after a choice.
 */
package iris.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import iris.protocol.SlashCommand
import iris.state.IrisController
import iris.ui.theme.IrisColors
import iris.util.fuzzyScore

/**
 * The slash commands matching a composer draft that starts with "/" and has no argument yet,
 * best first; choosing one fills the composer.
 */
@Composable
fun SlashCommandList(controller: IrisController, draft: MutableState<String>) {
    val commands by controller.slashCommands.collectAsState()
    val text = draft.value
    // Any whitespace means an argument has begun or a command was just chosen, so nothing is
    // drawn; a draft of only "/" passes and gives an empty query, which lists all commands.
    if (!text.startsWith("/") || text.any { it.isWhitespace() }) return
    val matches = rankSlashCommands(commands, text.drop(1))
    // With no matching command the popup is not drawn at all, rather than shown empty.
    if (matches.isEmpty()) return
    Surface(Modifier.fillMaxWidth().padding(horizontal = 8.dp), color = IrisColors.panel) {
        // The list grows up to 240dp and scrolls beyond that.
        Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
            for (c in matches) {
                Column(Modifier.fillMaxWidth().clickable { draft.value = "/${c.name} " }.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Row {
                        Text("/${c.name}", Modifier.alignByBaseline(), color = IrisColors.textBright)
                        // Hint and aliases share the name's row, aligned by baseline; an alias
                        // list such as ["h", "?"] shows as "  /h /?".
                        if (c.argsHint.isNotBlank()) Text(" ${c.argsHint}", Modifier.alignByBaseline(), color = IrisColors.textMuted)
                        if (c.aliases.isNotEmpty()) {
                            Text("  ${c.aliases.joinToString(" ") { "/$it" }}", Modifier.alignByBaseline(), color = IrisColors.textDim,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (c.description.isNotBlank()) {
                        // The description is cut to one line with an ellipsis so each row keeps a
                        // steady height.
                        Text(c.description, color = IrisColors.textSecondary, style = MaterialTheme.typography.bodySmall,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * The commands whose name or an alias matches [query], best (lowest fuzzyScore) first; ties keep
 * the catalog's order. An empty query lists them all.
 */
internal fun rankSlashCommands(commands: List<SlashCommand>, query: String): List<SlashCommand> =
    commands.mapNotNull { c ->
        (listOf(c.name) + c.aliases).map { fuzzyScore(query, it) }.filter { it >= 0 }.minOrNull()?.let { c to it }
    }.sortedBy { it.second }.map { it.first }
