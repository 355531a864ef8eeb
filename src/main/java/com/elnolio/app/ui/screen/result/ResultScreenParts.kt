package com.elnolio.app.ui.screen.result

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnolio.app.ui.theme.levelYellow

/** 返回按钮图标 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

/** 候选人得票一节的标题 */
internal val candidateVotesHeader: @Composable LazyItemScope.() -> Unit = {
    Text("候选人得票（降序）", Modifier.padding(vertical = 4.dp), fontWeight = FontWeight.Bold)
}

/** 名单外姓名一节的标题 */
internal val writeInVotesHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
    Text("另选他人（名单外姓名）", Modifier.padding(vertical = 4.dp), color = levelYellow, fontWeight = FontWeight.Bold)
}
