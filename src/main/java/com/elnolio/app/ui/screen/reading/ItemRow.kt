package com.elnolio.app.ui.screen.reading

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnolio.app.data.model.BallotItem
import com.elnolio.app.data.model.SimilarityLevel
import com.elnolio.app.ui.component.LevelBadge
import com.elnolio.app.ui.theme.levelRed

/** 核对列表的一行：序号、最终姓名、等级；点击切换标记，「改」打开改选框，有录音时「重听」。 */
@Composable
internal fun ItemRow(
    item: BallotItem,
    name: String,
    onToggleMark: () -> Unit,
    onPick: () -> Unit,
    onReplay: (() -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggleMark).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LevelBadge(SimilarityLevel.fromString(item.level))
        Text("${item.seq}. $name", Modifier.weight(1f), fontWeight = FontWeight.Bold)
        if (item.markedInconsistent) Text("已标记", color = levelRed)
        TextButton(onClick = onPick) { Text("改") }
        if (onReplay != null) TextButton(onClick = onReplay) { Text("重听") }
    }
}
