/*
 * Builds JSON descriptions of agent tools and their argument schemas with kotlinx.serialization's
 * builder DSL. Cases 0 to 7 write one tool entry: name, display name, tool type, description,
 * usually a postToolRule, and then a nested "parameters" object. Cases 8 and up write a JSON
 * Schema object with "type": "object", its "properties" and, in most cases, a "required" array.
 * Nested parts come from new builder instances, including this class with another id. The only
 * state is the immutable classId, so one instance can fill any number of builders.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// Fills a tool definition or a parameter schema, chosen by classId.
class AgentToolDefinitionsLambda45(val classId: Int) : (JsonObjectBuilder) -> Unit {
  /**
   * The argument named put is the receiving JsonObjectBuilder, so put.put(...) adds keys to it.
   * Nothing is returned; calling this twice on the same builder writes the same keys again with
   * the same values.
   */
  override fun invoke(put: JsonObjectBuilder) {
    // Ids 0 to 28 have their own branch. Any other value, including negatives, falls to the else
    // branch and yields the slug schema.
    when (classId) {
      // Tool entries keep a fixed key order: name, displayName, toolType, description,
      // postToolRule, parameters. Cases 1 and 7 omit postToolRule.
      0 -> {
        put.put("name", "subagent_dispatch")
        put.put("displayName", "分派子任务")
        put.put("toolType", "subagent")
        put.put("description", "用户要求团队协作，或复杂任务适合分工时，派遣专员并行工作；可用 taskId 和 dependsOn 建立有序交接。单一简单任务不要额外分派。")
        put.put("postToolRule", "分派后等待工具结果，再汇总给用户。")
        // The parameters object is filled by a separate builder chosen by number, not by a branch
        // of this class.
        put.putJsonObject("parameters", AgentToolRouterLambda0(14))
      }
      1 -> {
        put.put("name", "vlm_task")
        put.put("displayName", "操作 Android GUI")
        put.put("toolType", "builtin")
        put.put("description", "手机或 Android App 操作必须使用此工具：例如下单咖啡、购物、联系人、设置、导航、打开应用等。把用户完整目标放入 goal；不要用 terminal/browser 代替。若 OmniFlow 操作模块未启用，调用后会提示用户手动启用，不会执行手机操作。")
        // Traced: id 1 builds a new instance with id 11, so vlm_task's parameters take only a
        // required "goal" string and reject extra keys.
        put.putJsonObject("parameters", AgentToolDefinitionsLambda45(11))
      }
      2 -> {
        put.put("name", "terminal_execute")
        // The {{OMNIBOT_TERMINAL_DISTRIBUTION}} placeholders are written into the text literally;
        // this method does not substitute them.
        put.put("displayName", "执行 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 命令")
        put.put("toolType", "terminal")
        put.put("description", "通过应用内置的 {{OMNIBOT_TERMINAL_DISTRIBUTION}}（proot）环境执行一次性的非交互命令。这是默认首选的 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 工具，适合文件处理、脚本、网络诊断、git、python、包管理等绝大多数 CLI 任务；不用于手机界面操作，也不用于交互式 TUI。只有明确需要跨多轮保留 cwd、环境或后台进程时，才改用 terminal_session_*。")
        // This rule text says any executionMode or distro the model passes is ignored. That
        // behaviour is not enforced by this schema builder.
        put.put("postToolRule", "terminal_execute 应单独占据当前 tool_calls。该工具会固定在 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 中以 executionMode=proot（prootDistro={{OMNIBOT_TERMINAL_DISTRIBUTION_ID}}）执行，传入其他 executionMode 或 distro 会被忽略。若执行失败，可在下一轮基于 stdout/stderr/errorMessage 自行决定是否再次显式调用 terminal_execute；不要在同一个 tool_calls 中串联其他结果依赖型工具。")
        put.putJsonObject("parameters", AgentToolRouterLambda0(6))
      }
      3 -> {
        put.put("name", "terminal_session_start")
        put.put("displayName", "启动 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 会话")
        put.put("toolType", "terminal")
        put.put("description", "启动一个可复用的 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 会话，仅用于确实需要在后续多轮中保留 cwd、shell 环境、中间文件状态或后台进程的任务。返回的 sessionId 由底层 ReTerminal 原生生成并持久托管，后续必须显式传给 terminal_session_exec/read/stop。不要为了运行单条命令、检查工具是否存在、读取单个文件或执行一次性脚本而使用它，这些场景应优先用 terminal_execute。")
        put.put("postToolRule", "启动后等待 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 会话结果，再决定是否继续向该 session 发送命令。")
        // The parameters for session start come from a different builder class than those of exec,
        // read and stop.
        put.putJsonObject("parameters", AgentToolDefinitionsLambda10(2))
      }
      4 -> {
        put.put("name", "terminal_session_exec")
        put.put("displayName", "执行 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 会话命令")
        put.put("toolType", "terminal")
        put.put("description", "向已有 {{OMNIBOT_TERMINAL_DISTRIBUTION}} session 发送一条非交互命令，并等待终端真实报告该命令完成。只在你明确想复用同一个 session 的 cwd、环境变量、后台任务或中间状态时使用。长时间运行的命令保持在当前 ACP tool call 中，用户需要停止时取消当前 ACP turn 或调用 terminal_session_stop。")
        put.put("postToolRule", "执行后等待结果，再判断是否继续读取日志、再次执行或结束 session。")
        // Traced: id 4 nests id 20, which fills properties and required from
        // AgentToolDefinitionsLambda13 with ids 24 and 25.
        put.putJsonObject("parameters", AgentToolDefinitionsLambda45(20))
      }
      5 -> {
        put.put("name", "terminal_session_read")
        put.put("displayName", "读取 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 会话输出")
        put.put("toolType", "terminal")
        put.put("description", "读取 {{OMNIBOT_TERMINAL_DISTRIBUTION}} session 最近一次命令日志或最近的 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 输出。默认应把它视为读取该 session 最新尾部输出，而不是重新查看最早的历史。只在已经启动并复用了 terminal_session_* 的前提下使用。")
        put.put("postToolRule", "读取结果后再决定是否继续执行命令。")
        // Traced: id 5 nests id 15, which defines a single sessionId string property.
        put.putJsonObject("parameters", AgentToolDefinitionsLambda45(15))
      }
      6 -> {
        put.put("name", "terminal_session_stop")
        put.put("displayName", "结束 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 会话")
        put.put("toolType", "terminal")
        put.put("description", "停止已有 {{OMNIBOT_TERMINAL_DISTRIBUTION}} session，并清理对应 tmux 会话。完成状态化 {{OMNIBOT_TERMINAL_DISTRIBUTION}} 任务后再调用。")
        put.put("postToolRule", "结束后等待工具结果，再回复用户。")
        put.putJsonObject("parameters", AgentToolRouterLambda0(13))
      }
      7 -> {
        put.put("name", "browser_use")
        put.put("displayName", "浏览器操作")
        put.put("toolType", "browser")
        put.put("description", "控制离屏浏览器。不要用它打开 App deep link、omnibot:// 非 browser 资源或应用内路由。浏览器只支持访问 http(s) 页面，以及 omnibot://browser/... 资源文件。使用 navigate 打开页面，screenshot 查看当前视口截图（传 read_image=true 可让模型直接看到截图内容），click/type/hover 与元素交互，get_text/get_readable 抽取内容，scroll 导航长页面，scroll_and_collect 在一次调用中滚动并收集无限列表内容，find_elements 发现可交互元素，get_page_info 获取页面元信息，get_backbone 获取 DOM 骨架，execute_js 执行脚本，fetch 复用当前页面 session 下载资源并返回 omnibot://browser/... 产物，new_tab/close_tab/list_tabs 管理标签页，go_back/go_forward 浏览器前进后退，press_key 模拟键盘按键，wait_for_selector 等待元素出现，get_cookies 返回 cookie 摘要与可复用的 offload env 脚本路径，set_user_agent 兼容 desktop_safari/mobile_safari 入参但实际切换 Android Chrome 风格桌面/移动 UA。结果可能包含 riskChallengeDetected、riskChallengeKind、recommendedNextAction、throttleDelayMs；若 riskChallengeDetected=true，应停止自动交互/刷新并请用户手动接管。")
        // browser_use is the only tool here whose toolType is "browser". Its description lists
        // actions by name, but the schema for them is built by AgentToolRouterLambda0(5).
        put.putJsonObject("parameters", AgentToolRouterLambda0(5))
      }
      8 -> {
        // This schema has a properties object but no required array, so every property in it is
        // optional.
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda13(1))
      }
      9 -> {
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda13(11))
        put.putJsonArray("required", AgentToolDefinitionsLambda13(12))
      }
      10 -> {
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda13(15))
        put.putJsonArray("required", AgentToolDefinitionsLambda13(16))
      }
      11 -> {
        put.put("type", "object")
        // When a schema holds one simple property, it is declared inline with a builder lambda
        // rather than through another class.
        put.putJsonObject("properties") {
          putJsonObject("goal") {
            put("type", "string")
            put("description", "要在 Android GUI 中完成的具体目标。")
          }
        }
        put.putJsonArray("required", AgentToolDefinitionsLambda10(19))
        // With additionalProperties false, the schema rejects any argument key other than "goal".
        put.put("additionalProperties", false)
      }
      12 -> {
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda10(25))
        put.putJsonArray("required", AgentToolDefinitionsLambda10(26))
      }
      13 -> {
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda10(8))
        put.putJsonArray("required", AgentToolDefinitionsLambda10(9))
      }
      14 -> {
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda10(11))
        put.putJsonArray("required", AgentToolDefinitionsLambda10(12))
        // This is the subagent_dispatch schema reached from case 0 through
        // AgentToolRouterLambda0(14). It also forbids undeclared keys.
        put.put("additionalProperties", false)
      }
      15 -> {
        put.put("type", "object")
        put.putJsonObject("properties") {
          putJsonObject("sessionId") {
            put("type", "string")
            put("description", "{{OMNIBOT_TERMINAL_DISTRIBUTION}} session id。")
          }
        }
        // The required list for sessionId comes from AgentToolDefinitionsLambda16, unlike most
        // schemas here.
        put.putJsonArray("required", AgentToolDefinitionsLambda16(2))
      }
      16 -> {
        put.put("type", "object")
        put.putJsonObject("properties") {
          putJsonObject("text") {
            put("type", "string")
            put("description", "要沉淀的长期记忆内容。")
          }
        }
        put.putJsonArray("required", AgentToolDefinitionsLambda10(23))
      }
      17 -> {
        put.put("type", "object")
        put.putJsonObject("properties") {
          // taskId has a type but no description, so clients see only that it is a string.
          putJsonObject("taskId") {
            put("type", "string")
          }
        }
        put.putJsonArray("required", AgentToolDefinitionsLambda10(18))
      }
      18 -> {
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda13(4))
        put.putJsonArray("required", AgentToolDefinitionsLambda13(5))
      }
      19 -> {
        put.put("type", "object")
        // An empty properties object describes a tool that takes no arguments. Case 25 builds the
        // same shape.
        put.putJsonObject("properties") {}
      }
      20 -> {
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda13(24))
        put.putJsonArray("required", AgentToolDefinitionsLambda13(25))
      }
      21 -> {
        put.put("type", "object")
        put.putJsonObject("properties") {
          putJsonObject("skillId") {
            put("type", "string")
            put("description", "skill 的 id、名称、SKILL.md 路径或 skill 根目录路径。建议先用 skills_list 查看。")
          }
        }
        put.putJsonArray("required", AgentToolDefinitionsLambda10(10))
      }
      22 -> {
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda13(26))
        put.putJsonArray("required", AgentToolDefinitionsLambda13(27))
      }
      23 -> {
        put.put("type", "object")
        // Here additionalProperties is written before properties. Key order inside the object does
        // not change what the schema means.
        put.put("additionalProperties", false)
        put.putJsonObject("properties", AgentToolDefinitionsLambda10(20))
        put.putJsonArray("required", AgentToolDefinitionsLambda10(21))
      }
      24 -> {
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda13(2))
        put.putJsonArray("required", AgentToolDefinitionsLambda13(3))
      }
      25 -> {
        put.put("type", "object")
        put.putJsonObject("properties") {}
      }
      26 -> {
        put.put("type", "object")
        put.putJsonObject("properties") {
          // There is no required array, so the date may be omitted. The YYYY-MM-DD format is
          // stated only in the description and is not checked by the schema.
          putJsonObject("date") {
            put("type", "string")
            put("description", "可选日期，格式 YYYY-MM-DD。")
          }
        }
      }
      27 -> {
        put.put("type", "object")
        put.putJsonObject("properties", AgentToolDefinitionsLambda10(4))
        put.putJsonArray("required", AgentToolDefinitionsLambda10(5))
      }
      28 -> {
        put.put("type", "object")
        put.putJsonObject("properties") {
          putJsonObject("path") {
            put("type", "string")
            put("description", "目标路径。")
          }
        }
        put.putJsonArray("required", AgentToolDefinitionsLambda13(8))
      }
      else -> {
        put.put("type", "object")
        put.putJsonObject("properties") {
          putJsonObject("slug") {
            put("type", "string")
            put("description", "长期记忆条目 slug，例如 `langchain-7c2b8e90`。")
          }
        }
        put.putJsonArray("required", AgentToolDefinitionsLambda13(14))
      }
    }
  }
}
