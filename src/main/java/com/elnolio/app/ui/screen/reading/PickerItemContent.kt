/*
 * Renders one row of the candidate picker for a single ballot item. Each entry is a candidate id
 * and name pair, and only the name is shown. Tapping the row corrects the item to that candidate
 * id, then clears the shared showPicker state that ConfirmItemContent set to open the picker.
 */
package com.elnolio.app.ui.screen.reading

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnolio.app.data.model.BallotItem

/** 改选列表的一行：点击后把该项更正为所选候选人，并关闭选择框。 */
internal class PickerItemContent(
    private val items: List<Pair<Long, String>>,
    private val vm: ReadingViewModel,
    private val item: BallotItem,
    private val showPicker: MutableState<BallotItem?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Each pair holds the candidate id first and the display name second. An index outside
        // items throws IndexOutOfBoundsException.
        val (cid, cname) = items[index]
        Row(
            Modifier.fillMaxWidth()
                .clickable {
                    // The correction uses the seq of the item captured in the constructor, so it
                    // applies to the item the picker was opened for, whichever row was tapped.
                    vm.correctItem(item.seq, cid)
                    showPicker.value = null
                }
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(cname, fontSize = 16.sp)
        }
    }
}
