/*
 * Renders one confirmation-list row: it looks up the ballot item by index and gives ItemRow the
 * item's final name plus callbacks that toggle its mark and open the picker by storing the item in
 * the shared showPicker state.
 */
package com.elnolio.app.ui.screen.reading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elnolio.app.data.model.BallotItem

/** 核对列表的一行：点击切换标记，可打开改选框，有录音时可重听。 */
internal class ConfirmItemContent(
    private val items: List<BallotItem>,
    private val vm: ReadingViewModel,
    private val showPicker: MutableState<BallotItem?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // The replay callback is passed as null unless the view model reports audio for this
        // item's seq.
        ItemRow(
            item, vm.finalName(item),
            { vm.toggleMark(item) },
            { showPicker.value = item },
            if (vm.hasAudio(item.seq)) { { vm.replayItem(item.seq) } } else null,
        )
    }
}
