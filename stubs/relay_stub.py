#!/usr/bin/env python3
"""Stand-in for the relay server and the Gemini and Groq services behind it, for running the app here.

It checks the x-eclair-token header, the Gemini keys it was given and a per-key quota per minute,
reads the questions from the request's text (after the prompt) or from its image by OCR with the
tesseract program, answers the ones it can compute (arithmetic) and leaves the others empty.
Usage: relay_stub.py PORT --token T --keys K1,K2 [--quota N]
"""
import argparse, ast, base64, json, operator, re, subprocess, tempfile, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = ['gemini-3.5-flash', 'gemini-3.5-flash-lite']
OPS = {ast.Add: operator.add, ast.Sub: operator.sub, ast.Mult: operator.mul, ast.Div: operator.truediv,
       ast.USub: operator.neg, ast.Pow: operator.pow}
args = None
calls = {}  # key -> times of its requests in the last minute


def compute(question):
    """The value of the arithmetic in the question, or '' when there is none."""
    expr = question.replace('×', '*').replace('÷', '/').replace('x', '*').replace(',', '.').replace('^', '**')
    found = re.findall(r'[-+*/().\d\s]{3,}', expr.split('=')[0])
    for candidate in sorted(found, key=len, reverse=True):
        try:
            value = evaluate(ast.parse(candidate.strip(), mode='eval').body)
        except Exception:
            continue
        return ('%g' % value) if isinstance(value, float) else str(value)
    return ''


def evaluate(node):
    if isinstance(node, ast.Constant) and isinstance(node.value, (int, float)):
        return node.value
    if isinstance(node, ast.BinOp) and type(node.op) in OPS:
        return OPS[type(node.op)](evaluate(node.left), evaluate(node.right))
    if isinstance(node, ast.UnaryOp) and type(node.op) in OPS:
        return OPS[type(node.op)](evaluate(node.operand))
    raise ValueError('not arithmetic')


def questions(text):
    """Each numbered line, or line ending in '?', as {number, question, answer}."""
    found = []
    for line in text.splitlines():
        line = line.strip()
        numbered = re.match(r'^(\w{1,3})\s*[.)]\s+(.+)$', line)
        if numbered or line.endswith('?'):
            number = numbered.group(1) if numbered else str(len(found) + 1)
            question = numbered.group(2) if numbered else line
            found.append({'number': number, 'question': question, 'answer': compute(question)})
    return found


def ocr(b64):
    with tempfile.NamedTemporaryFile(suffix='.img') as image:
        image.write(base64.b64decode(b64))
        image.flush()
        return subprocess.run(['tesseract', image.name, '-', '-l', 'fra+eng'], capture_output=True,
                              text=True).stdout


def page_text(request):
    """The text after the prompt and the OCR of any image in a Gemini request."""
    texts = []
    for content in request.get('contents', []):
        for part in content.get('parts', []):
            if 'text' in part:
                texts.append(part['text'].split('\n\n', 1)[1] if '\n\n' in part['text'] else '')
            if 'inline_data' in part:
                texts.append(ocr(part['inline_data']['data']))
    return '\n'.join(texts)


def fill(request):
    """Answers for the '- [number] question' lines of a fill request."""
    prompt = request['contents'][0]['parts'][0]['text']
    return [{'number': n, 'answer': compute(q)} for n, q in re.findall(r'^- \[(.*?)\] (.*)$', prompt, re.M)]


class Relay(BaseHTTPRequestHandler):
    def reply(self, code, body, headers=()):
        data = json.dumps(body).encode()
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, status, message, headers=()):
        self.reply(code, {'error': {'code': code, 'status': status, 'message': message}}, headers)

    def allowed(self, gemini):
        if self.headers.get('x-eclair-token') != args.token:
            self.error(401, 'UNAUTHENTICATED', 'Bad relay token.')
            return False
        if not gemini:
            return True
        key = self.headers.get('x-goog-api-key', '')
        if key not in args.keys.split(','):
            self.error(400, 'INVALID_ARGUMENT', 'API key not valid. Please pass a valid API key.')
            return False
        now = time.time()
        recent = [t for t in calls.get(key, []) if now - t < 60]
        if len(recent) >= args.quota:
            self.error(429, 'RESOURCE_EXHAUSTED', 'Quota exceeded for this key.',
                       [('Retry-After', str(int(60 - (now - recent[0])) + 1))])
            return False
        calls[key] = recent + [now]
        return True

    def do_GET(self):
        match = re.match(r'^/gemini/v1beta/models(?:\?pageSize=(\d+))?$', self.path)
        if not match:
            return self.error(404, 'NOT_FOUND', 'Not found.')
        if self.allowed(True):
            size = int(match.group(1) or len(MODELS))
            self.reply(200, {'models': [{'name': 'models/' + m} for m in MODELS[:size]]})

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        gemini = re.match(r'^/gemini/v1beta/models/([^:/]+):generateContent$', self.path)
        if gemini:
            if not self.allowed(True):
                return
            if gemini.group(1) not in MODELS:
                return self.error(404, 'NOT_FOUND', 'Model not found.')
            fields = json.dumps(request.get('generationConfig', {}).get('responseSchema', {}))
            if '"answers"' in fields:
                out = {'answers': fill(request)}
            else:
                out = {'questions': questions(page_text(request))}
            return self.reply(200, {'candidates': [{'content': {'parts': [{'text': json.dumps(out)}]}}]})
        if self.path == '/groq/openai/v1/chat/completions':
            if not self.allowed(False):
                return
            user = [m['content'] for m in request.get('messages', []) if m.get('role') == 'user'][-1]
            out = {'questions': questions(user.split('\n\n', 1)[1] if '\n\n' in user else user)}
            return self.reply(200, {'choices': [{'message': {'content': json.dumps(out)}}]})
        self.error(404, 'NOT_FOUND', 'Not found.')


if __name__ == '__main__':
    parser = argparse.ArgumentParser()
    parser.add_argument('port', type=int)
    parser.add_argument('--token', required=True)
    parser.add_argument('--keys', required=True)
    parser.add_argument('--quota', type=int, default=60)
    args = parser.parse_args()
    ThreadingHTTPServer(('127.0.0.1', args.port), Relay).serve_forever()
